#!/usr/bin/env python3
"""Writes the world's resources (BattleView, BattleScreen.loadMap) under src/main/resources:
  4                 map n = block n (loadRecord(n)): readByteRows tiles, readByteRows events
                    [x, y, kind, look, a, b], readStrings one text per event
  data/map/m<n>.d   wild pets: readBytes [battle background, base level, level spread, species x3]
  data/map/1.png    tiles 16x16 in a row: 0 grass, 1 path, 2 tree, 3 water, 4 house, 5 door
  data/map/2.png    16x16 sprites: column = look (0 hero), row = walking frame
Event kinds: 0 talk, 1 shop (a = shop kind), 2 storage, 3 mini-game (a = screen 69/71/72/73, b = level),
4 trainer battle (a species, b level), 5 heal, 6 gift item (a, b count), 7 gift pet (a, b level),
8 warp (a map, b its event), 9 ending. look -1: a spot stepped on, else an NPC.
Run: python3 tools/gen_maps.py"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

def block(body):
    return struct.pack('>h', len(body)) + body

def rows(rs):
    return bytes([len(rs)]) + b''.join(bytes([len(r)]) + bytes(v & 255 for v in r) for r in rs)

def strings(ss):
    return bytes([len(ss)]) + b''.join(bytes([len(s)]) + s.encode('utf-16-be') for s in ss)

def png(path, w, h, colour):  # colour(x, y) -> (r, g, b)
    raw = b''.join(b'\0' + b''.join(bytes(colour(x, y)) for x in range(w)) for y in range(h))
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    data = (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))
    write(path, data)

def write(path, data):
    path = os.path.join(OUT, path)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, 'wb').write(data)

TILE = {'g': 0, '.': 1, 'T': 2, 'W': 3, 'H': 4, 'D': 5}

MAPS = [
    # 0 村庄: start spot, shop (all three merchants), warp to 草原, nurse, first pet, buyer of the bag's items
    (['TTTTTTTTTTTTTT',
      'T............T',
      'T.HHH....HHH.T',
      'T.HHH....HHH.T',
      'T.HDH....HDH.T',
      'T............T',
      'T............T',
      'T..gggggggg..T',
      'T..gggggggg..T',
      'T..gggggggg..T',
      'T..gggggggg..T',
      'T............T',
      'T.WW.........T',
      'T.WW.........T',
      'T......D.....T',
      'TTTTTTTTTTTTTT'],
     [((6, 6, 0, -1, 0, 0), ''),
      ((7, 3, 1, 1, 2, 0), '欢迎光临！看看需要些什么吧。'),
      ((7, 14, 8, -1, 1, 0), ''),
      ((10, 5, 5, 2, 0, 0), '让我来为你的宠物恢复体力吧。'),
      ((10, 6, 7, 2, 0, 5), '送你一只宠物，去草地上试试吧！'),
      ((5, 3, 1, 1, 1, 0), '要卖些什么吗？')],
     [0, 2, 3, 0, 9, 18]),
    # 1 草原: warp back, storage, lottery, gift, trainer, shell game, memory cards, falling items, ending
    (['TTTTTDTTTTTT',
      'T..........T',
      'T.gggggggg.T',
      'T.gggggggg.T',
      'T.gggggggg.T',
      'T..........T',
      'T.gggg.ggg.T',
      'T.gggg.ggg.T',
      'T..........T',
      'T.WWW......T',
      'T.WWW......T',
      'TTTTTTTTTTTT'],
     [((5, 0, 8, -1, 0, 2), ''),
      ((9, 1, 2, 3, 0, 0), '需要寄放宠物吗？'),
      ((8, 9, 3, 3, 71, 0), '来试试手气吧！'),
      ((6, 9, 6, 2, 9, 3), '送你几个捕捉球。'),
      ((10, 5, 4, 1, 3, 5), '训练师相遇就要战斗！'),
      ((2, 2, 3, 1, 69, 0), '猜猜宠物在哪个箱子里？'),
      ((4, 2, 3, 2, 72, 0), '来考考你的记性吧！'),
      ((7, 2, 3, 3, 73, 0), '接住掉下来的东西吧！'),
      ((10, 10, 9, 1, 0, 0), '旅途到此结束了。')],
     [2, 4, 14, 3, 12, 21]),
]

blocks = b''
for n, (grid, events, wild) in enumerate(MAPS):
    body = (rows([[TILE[c] for c in line] for line in grid]) + rows([e for e, t in events])
            + strings([t for e, t in events]))
    blocks += block(body)
    write('data/map/m%d.d' % n, block(bytes([len(wild)]) + bytes(wild)))
write('4', bytes([len(MAPS)]) + blocks)

TILES = [(60, 160, 60), (200, 180, 120), (20, 90, 30), (50, 90, 200), (150, 90, 50), (120, 120, 120)]
png('data/map/1.png', 16 * len(TILES), 16, lambda x, y: TILES[x >> 4])
LOOKS = [(220, 40, 40), (230, 200, 40), (240, 140, 180), (140, 60, 200)]
# row 1 (second walking frame) is drawn a shade darker
png('data/map/2.png', 16 * len(LOOKS), 32,
    lambda x, y: tuple(c * 3 // 4 if y >= 16 else c for c in LOOKS[x >> 4]))
