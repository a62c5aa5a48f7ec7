/*
 * Streams a session file to a websocket client on a worker thread. play, monitoring and jump
 * record the position, speed and mode flags, then init starts a thread whose run calls doPlay.
 * doPlay opens an FbsConnection at the stored position and reads the FbsInputStream until it ends
 * or a stop or jump flag is seen. setRemote must be called before any data is sent, because
 * sendData writes through remote.
 */
package com.calvizo.session.player.core;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.calvizo.session.player.dom.PlayRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Observable;
import java.util.Observer;

import javax.websocket.Session;

import org.apache.commons.lang3.StringUtils;

public class PlayDataPusher
  implements Runnable, Observer
{
  private Log log = LogFactory.get(PlayDataPusher.class);
  Session remote;
  String sno;
  String filename;
  FbsConnection conn = null;
  /**
   * Null until doPlay connects, so resume, paused and setSpeed do nothing before playback starts.
   */
  FbsInputStream fbs = null;
  boolean isStop = false;
  Thread pusherThread;
  long position = 0L;

  /**
   * Makes doPlay force speed 3.0 and skip the end marker.
   */
  boolean isMonitoring = false;
  /**
   * Set by jump to break the read loop so doPlay reconnects at the new position.
   */
  boolean isJump = false;
  String action;
  int speed = 1;

  String realip;

  public PlayDataPusher(PlayRequest request, String filename)
  {
    // A null, empty or whitespace-only name is rejected with a NullPointerException.
    if (StringUtils.isBlank(filename)) {
      throw new NullPointerException("Session file is null!");
    }
    this.filename = filename;
    // The connection gets the path with a file: prefix, so /data/a.fbs becomes file:/data/a.fbs.
    this.filename = ("file:" + filename);

    this.realip = request.getAddress();

    this.log.info("Ready push data [{}] to ws [{}] in filename [{}]", new Object[]{request.getSid(), request.getAddress(), this.filename});
  }

  public void resume()
  {
    if (this.fbs != null)
      this.fbs.resumePlayback();
  }

  public void paused()
  {
    if (this.fbs != null)
      this.fbs.pausePlayback();
  }

  public void setSpeed(int speed)
  {
    if (this.fbs != null)
      this.fbs.setSpeed(speed);
  }

  public void jump(long position, int speed)
  {
    try {
      this.action = "jump";
      this.isJump = true;
      this.position = position;
      this.speed = speed;
      // With no stream or a finished thread, a fresh thread starts at the new position. Otherwise
      // resumePlayback is called and the running loop, on its next isJump check, closes the stream
      // and reconnects.
      if (null == this.fbs || !this.pusherThread.isAlive()) {
        this.isJump = false;
        init(position, speed);
      } else {
        this.fbs.resumePlayback();
      }
    } catch (Exception ex) {
      this.log.warn("", new Object[] { ex });
    }
  }

  public void play(long position, int speed) {
    try {
      this.action = "play";
      init(position, speed);
    } catch (Exception ex) {
      this.log.warn("", new Object[] { ex });
    }
  }

  public void monitoring(long position, int speed) {
    try {
      this.action = "play";

      this.isMonitoring = true;
      init(position, speed);
    } catch (Exception ex) {
      this.log.warn("", new Object[] { ex });
    }
  }

  public void stop()
  {
    // Only sets the flag; the loop exits after the current read returns.
    this.isStop = true;
  }

  public void sendData(long position, byte[] data)
  {
    // prefix the payload with the position as 4 big-endian bytes
    byte[] datas = new byte[data.length + 4];
    // Only the low 32 bits of position are kept, so position 300 becomes the bytes 00 00 01 2C.
    for (int i = 0; i < 4; i++) {
      datas[i] = ((byte)(int)(position >> 8 * (3 - i) & 0xFF));
    }
    System.arraycopy(data, 0, datas, 4, data.length);
    try
    {
      // Data is dropped while the session is closed; send failures are logged, not rethrown.
      if (this.remote.isOpen())
        this.remote.getBasicRemote().sendBinary(ByteBuffer.wrap(datas));
    }
    catch (IOException e) {
      this.log.warn(e, "Send data to websock fail: e = {}", new Object[] { e.getMessage() });
    }
  }

  private void init(long position, int speed)
  {
    this.position = position;
    this.speed = speed;
    // Every call starts a new thread; an existing pusher thread is not stopped here.
    this.pusherThread = new Thread(this);
    this.pusherThread.start();
  }

  public void setRemote(Session remote) {
    this.remote = remote;
  }

  @Override
  public void run()
  {
    doPlay();
  }

  private void doPlay()
  {
    try
    {
      if (this.filename != null) {
        FbsConnection conn = new FbsConnection(this.filename, this);

        this.fbs = conn.connect(this.position);

        this.fbs.setSpeed(this.speed);
        this.fbs.addObserver(this);

        this.fbs.isMonitoring = this.isMonitoring;
        // Monitoring overrides the requested speed.
        if (this.isMonitoring) {
          this.fbs.setSpeed(3.0D);
        }

        while ((!this.isStop) && (!this.isJump))
        {
          // A return of -1 means the stream has ended.
          int rst = this.fbs.read();
          if (rst == -1) {
            break;
          }
        }

        // The stream is quit and closed here only when a stop or jump interrupted it.
        if ((this.isStop) || (this.isJump)) {
          this.fbs.quit();
          this.fbs.close();
        }

        // On a natural end, the single byte 8 is sent at position 0, i.e. 00 00 00 00 08.
        if ((!this.isStop) && (!this.isJump) && (!this.isMonitoring)) {
          byte[] data = new byte[1];
          data[0] = 8;
          sendData(0L, data);
        }
        // Reconnects at the position that jump stored.
        if (this.isJump) {
          this.isJump = false;
          doPlay();
        }
      }
    }
    catch (Exception ex)
    {
      this.log.warn(ex);

      if ((!this.isMonitoring) && (!this.isJump)) {
        byte[] data = new byte[1];
        data[0] = 8;
        sendData(0L, data);
      }
    } finally {
      // Always cleared so that a later run does not leave its loop at once.
      this.isJump = false;
    }
  }

  /**
   * Notifications from the stream are ignored.
   */
  @Override
  public void update(Observable o, Object arg)
  {
  }
}
