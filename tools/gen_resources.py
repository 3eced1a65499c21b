#!/usr/bin/env python3
"""Writes the game's tables, placeholder images and music into src/main/resources.
Layouts follow ScreenPainter's readers. Maps/NPCs/events: tools/gen_maps.py.
Run from the project root: python3 tools/gen_resources.py"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def put(path, data):
    p = os.path.join(OUT, path)
    os.makedirs(os.path.dirname(p), exist_ok=True)
    with open(p, 'wb') as f:
        f.write(data)


def block(body):  # loadResource(path, -1): big-endian short length, then the bytes
    return struct.pack('>H', len(body)) + body


def b(v):
    return struct.pack('b', v)


def bytes_(vals):  # readBytes: signed count byte, then the bytes
    return b(len(vals)) + b''.join(b(v) for v in vals)


def rows(rs):  # readByteRows
    return b(len(rs)) + b''.join(bytes_(r) for r in rs)


def cube(cs):  # readByteCube
    return struct.pack('B', len(cs)) + b''.join(rows(r) for r in cs)


def strings(ss):  # readStrings: unsigned count, each: unsigned length + UTF-16BE chars
    out = struct.pack('B', len(ss))
    for s in ss:
        out += struct.pack('B', len(s)) + s.encode('utf-16-be')
    return out


def sgrid(g, mode=2):  # readShortGrid: mode 2 all big-endian; mode 0 byte counts, little-endian values
    if mode == 2:
        return struct.pack('>h', len(g)) + b''.join(struct.pack('>h', len(r)) + struct.pack('>%dh' % len(r), *r) for r in g)
    return b(len(g)) + b''.join(b(len(r)) + struct.pack('<%dh' % len(r), *r) for r in g)


def scube(c):  # readShortCube: big-endian count, then mode-2 grids
    return struct.pack('>h', len(c)) + b''.join(sgrid(g) for g in c)


def png(path, w, h, rgb):  # rgb: one colour, or colour(x, y)
    raw = b''.join(b'\0' + (b''.join(bytes(rgb(x, y)) for x in range(w)) if callable(rgb) else bytes(rgb) * w)
                   for y in range(h))

    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    put(path + '.png', b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
        + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def midi(path, note):
    trk = bytes([0, 0x90, note, 64, 96, 0x80, note, 0, 0, 0x90, note + 4, 64, 96, 0x80, note + 4, 0, 0, 0xFF, 0x2F, 0])
    put(path, b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(trk)) + trk)


# ---------------- data/data.d ----------------
# element e beats neighborPairs[e][0] (BattleScreen): in this order 金属克野兽，野兽克植物，植物克飞行，飞行克幽灵，幽灵克金属
ELEM = ['金属', '飞行', '野兽', '幽灵', '植物']
N_SPECIES = 84                      # 28 chains of 3 forms; book.d and catchRecords count 84
AREAS = ['村庄', '草原', '森林', '山洞', '湖边', '沙漠', '雪山', '竞技场']
AREA_TRACKS = [2, 3, 3, 4, 3, 4, 4, 1]

species, names, descs, found, anims, evo = [], [], [], [], [], []
for s in range(N_SPECIES):
    c, f = divmod(s, 3)
    e = c % 5
    t = f + 1
    # hp, mp, agi, str, def, element, tier, hp/mp/agi/str/def growth (x level/10), evolutions left, kind, trait1, trait2
    species.append([40 + 10 * f, 20 + 5 * f, 10 + 3 * f + e, 10 + 3 * f, 10 + 3 * f, e, t,
                    30, 15, 8, 8, 8, 2 - f, 0, 42 + e if f == 2 else -1, -1])
    names.append('%s%d号%s' % (ELEM[e], c + 1, ['', '·进', '·终'][f]))
    descs.append('属性：%s，第%d阶' % (ELEM[e], t))
    found.append([1 + c % 3] if f == 0 else [-2])
    anims.append([50 + e, 0])
    evo.append([0, 18 + f, 1, 19 + f, 1] if f < 2 else [0, 21, 1])

# skill ids: 0-24 element skills (element*5 + k), 25 basic attack, 26-32 active specials, 33-46 passives
skill_names = ['%s技%d' % (ELEM[i // 5], i % 5 + 1) for i in range(25)] + [
    '撞击', '怒击', '治疗', '狂暴', '重击', '沉睡之歌', '连击', '吸血',
    '坚韧', '反击', '闪避', '强壮', '威慑', '捕获', '精准', '恢复', '逃跑'] + ['%s之力' % x for x in ELEM]
# [0] power (a signed byte): % of attack for attacks (finishAttack), % of max HP healed for 26-28
skills = ([[105 + 5 * (i % 5), 3 + 3 * (i % 5), 100, 0, 0] for i in range(25)] + [[100, 0, 100, 0, 0]]
          + [[40, 10, 100, 0, 0]] * 3 + [[120, 10, 100, 0, 0]] * 4 + [[20, 0, 30, 0, 0], [100, 0, 30, 0, 0]] + [[20, 0, 30, 0, 0]] * 12)
# 34 反击: a knocked-out pet comes back with level * [34][0] / 100 HP ([34][2]% chance; [3]/[4] are per-side used flags)
learn = [[e * 5 + k for e in range(5)] for k in range(5)]    # [slot-1][element] -> skill id
talents = ['无', '生命加成', '生命大加成'] + ['天赋%d' % i for i in range(3, 14)]

# item ids: 0-15 battle items (category 0), 16-34 aux items (category 1), 35-55 skill scrolls (skill id + 9)
items = ['小生命药', '中生命药', '大生命药', '小复合药', '大复合药', '小法力药', '大法力药', '复活药', '解除药',
         '普通捕捉球', '高级捕捉球', '大师捕捉球', '兴奋剂', '大兴奋剂', '驱兽粉', '高级驱兽粉', '宝箱', '钥匙'] + \
        ['矿石%d' % i for i in range(1, 17)] + ['进化石'] + ['卷轴：' + skill_names[i] for i in range(26, 47)]
item_desc = ['恢复35%生命', '恢复65%生命', '恢复全部生命', '恢复50%生命和法力', '恢复全部生命和法力',
             '恢复50%法力', '恢复全部法力', '复活并恢复30%', '解除异常状态', '捕捉宠物', '捕捉宠物，几率较高',
             '捕捉宠物，几率很高', '兴奋度+30', '兴奋度全满', '一段时间不遇怪物', '较长时间不遇怪物',
             '用钥匙打开', '打开宝箱'] + ['进化材料'] * 16 + ['特殊进化用'] + ['学习技能：' + skill_names[i] for i in range(26, 47)]
assert len(items) == len(item_desc) == 56 and len(skill_names) == len(skills) == 47

data = (rows(learn) + rows(species) + rows(skills) + strings(talents) + strings(skill_names)
        + strings(['图鉴一', '图鉴二', '图鉴三', '图鉴四', '图鉴五']) + strings(['']) + strings(names)
        + strings(item_desc) + strings(items) + strings(AREAS) + strings(['']) + strings(['']) + rows(found)
        + rows(anims) + rows(evo) + strings(descs) + bytes_([0, 10, 20]) + bytes_([1 + i // 3 for i in range(21)])
        + bytes_(AREA_TRACKS))
put('data/data.d', block(data))

# shop.d: 3 rows of item ids (item / ore / badge merchant), then price grid (mode 0): row 0 price by item id,
# row 1 badge price by position in row 2
prices = [30, 60, 120, 80, 150, 40, 90, 100, 30, 50, 120, 300, 40, 80, 30, 60, 50, 50] + [20] * 16 + [500] + [200] * 21
put('data/shop.d', block(rows([[0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 12, 14, 15], [17, 18, 19, 20, 21, 34],
                               [35, 36, 37, 38, 39, 40]]) + sgrid([prices, [5, 5, 8, 8, 10, 10]], 0)))
# book.d: 5 categories of 17, 17, 17, 16, 17 species ids (BattleScreen case 68 bounds)
bounds = [0, 17, 34, 51, 67, 84]
put('data/book.d', block(rows([list(range(bounds[i], bounds[i + 1])) for i in range(5)])))
# box.d: chest reward tiers (65/25/10%): item id, cumulative threshold pairs
put('data/box.d', block(rows([[0, 40, 5, 70, 9, 100], [1, 40, 3, 70, 10, 100], [2, 40, 4, 70, 34, 100]])))

# text files: readStrings, first string used (loadFirstString); gamee.d one string per level
put('data/help_d.t', block(strings([
    '方向键移动，5键或确定键确认，右软键返回。#n左软键打开游戏菜单。#n在地图上行走会遇到野生宠物。'
    '#n战斗中可以用捕捉球捕捉。#n宠物升级后能学会技能。#n到达等级并备齐材料后可以进化。#n商店可以买卖道具。'
    '#n宝箱要用钥匙打开。#n属性相克：#n金属克野兽，野兽克植物，#n植物克飞行，飞行克幽灵，#n幽灵克金属。'
    '#n游戏中可以随时保存进度。'])))  # 13 lines: two pages at any glyph width
put('data/gameb.d', block(strings(['每次抽奖花费200金，按确定键抽奖，可能获得道具。'])))
put('data/gamec.d', block(strings(['记住牌面后翻牌，每次翻开两张，相同则配成一对，全部配对获得金钱。'])))
put('data/gamed.d', block(strings(['记住宠物所在的盒子，盒子交换后选出它所在的盒子。'])))
put('data/gamee.d', block(strings(['初级：左右键移动，接住掉下的道具得分。', '中级：接住掉下的道具得分，道具更多。',
                                   '高级：接住掉下的道具得分，道具最多。'])))
# gamee.data: module grid and frame cube cut from data/map/1.png (written by gen_maps.py)
put('data/gamee.data', block(sgrid([[0, 0, 16, 16]]) + scube([[[0, -8, -8, 0]]])))

# title animation: modules, frames, animations ({frame, duration}; the last entry unlocks the menu)
put('fengmian.data', block(sgrid([[0, 0, 176, 208]]) + scube([[[0, -88, -104, 0]]]) + scube([[[0, 10], [0, 1]]])))
png('fengmian', 176, 208, (40, 80, 160))

# regions: ui sheet 67 regions of 10x10 (12 per row), item sheet 36 regions of 12x12 (6 per row)
put('data/ui_m.d', block(rows([[i % 12 * 10, i // 12 * 10, 10, 10] for i in range(67)])))
png('data/ui', 120, 60, (200, 180, 120))
put('data/item_m.d', block(rows([[i % 6 * 12, i // 6 * 12, 12, 12] for i in range(36)])))
png('data/item', 72, 72, lambda x, y: (40 + 40 * (x // 12), 40 + 40 * (y // 12), 160))  # a colour per item

# pet sprites data/npc2/50..54 (one per element): modules, frames {module, dx, dy, transform}, 3 anims {frame, ticks}
colours = [(160, 160, 170), (170, 110, 60), (60, 160, 60), (90, 150, 220), (130, 80, 160)]
for e in range(5):
    png('data/npc2/%d' % (50 + e), 32, 32, colours[e])
    put('data/npc2/%d.data' % (50 + e), block(rows([[0, 0, 32, 32]]) + cube([[[0, -16, -32, 0]]]) + cube([[[0, 5]]] * 3)))
# battle backgrounds data/battle/0..4 (element / map background id), skill effects s0..s5 (cells 0,1 are markers)
for e in range(5):
    png('data/battle/%d' % e, 176, 208, tuple(c // 2 for c in colours[e]))
for i in range(6):
    png('data/battle/s%d' % i, 32, 32, (240, 200, 40))
    put('data/battle/s%d.data' % i, block(sgrid([[0, 0, 32, 32]]) + scube([[[0, -16, -16, 0]]] * 3)
                                          + scube([[[2, 3], [0, 1], [2, 3]]] * 5)))

png('logo', 120, 60, (255, 140, 0))
png('cwa', 120, 60, (255, 255, 255))
png('3', 40, 16, (200, 40, 40))
for i in range(3):
    png('tuijian/%d' % i, 176, 100, (60 + 60 * i, 60, 120))
png('data/ball', 16, 16, (230, 50, 50))
png('data/ll', 60, 20, (250, 220, 60))
for i in range(6):
    png('data/brow/e%d' % i, 12, 12, (200, 60 + 30 * i, 60))
png('data/brow/m0', 20, 20, (240, 200, 160))
png('data/brow/m1', 20, 20, (160, 120, 80))

for i in range(5):
    midi('music/%d.mid' % i, 60 + 2 * i)
