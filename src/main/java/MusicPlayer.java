import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer
{
   // One resource a track number: 0 the title, the others the maps' and battles' tracks.
   final String[] tracks = { "/music/0.mid", "/music/1.mid", "/music/2.mid", "/music/3.mid", "/music/4.mid" };
   Player player;
   int pendingTrack = -1;
   int repeatCount;
   int savedTrack;
   int volume;
   private GameCanvas canvas;

   public MusicPlayer(GameCanvas canvas)
   {
      this.canvas = canvas;
   }

   // Starts (or restarts) the player at the current volume; a player that can't start leaves the
   // game silent.
   final void play()
   {
      try
      {
         if (this.player != null)
         {
            // Realizing a player that is already realized does nothing, so a player made by
            // playTrack can be started here.
            this.player.realize();
            VolumeControl control = (VolumeControl) this.player.getControl( "VolumeControl" );
            if (control != null)
            {
               // VolumeControl levels run 0..100.
               control.setLevel( this.volume );
            }
            this.player.start();
         }
      }
      catch (Exception e)
      {
         // After any failure the player is dropped, and later play calls do nothing.
         this.player = null;
      }
   }

   // Loads the track and queues it for the game loop, which starts it (looping when asked);
   // answers whether a player could be made.
   final boolean playTrack(int track, String name, boolean loop)
   {
      // Stopping first means only one player is ever held. stop clears pendingTrack, which is set
      // again below.
      stop();
      // savedTrack is kept even when loading fails.
      this.savedTrack = track;
      try
      {
         InputStream in = getClass().getResourceAsStream( name );
         this.player = Manager.createPlayer( in, "audio/midi" );
         this.player.realize();
         // -1 is the endless loop count of Player.setLoopCount.
         this.repeatCount = loop ? -1 : 1;
         this.pendingTrack = track;
         return true;
      }
      catch (Throwable e)
      {
         // No sound device: the game goes on silent.
         this.player = null;
         this.pendingTrack = -1;
         // A failure also turns music off on the canvas.
         this.canvas.musicOn = false;
         return false;
      }
   }

   // Stops and frees the player; answers whether music is still active (never, once stopped).
   final boolean stop()
   {
      if (this.player != null)
      {
         try
         {
            this.player.stop();
            this.player.close();
         }
         catch (Exception e)
         {
         }
         // The player is dropped even if stop or close threw.
         this.player = null;
      }
      this.pendingTrack = -1;
      return false;
   }
}
