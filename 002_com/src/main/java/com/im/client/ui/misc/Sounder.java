/*
 * Plays notification sounds on one daemon thread. play may be called from any thread; it maps an
 * event to a configured file and queues it. run takes the files one at a time, and playFile blocks
 * until the clip reports STOP, so sounds never overlap. The current clip is published under the
 * object lock, which lets closeAllSound stop it from another thread and release the waiting
 * playFile. setStop(true) clears the queue, stops the clip and interrupts the thread to end run.
 */
package com.im.client.ui.misc;

import com.im.client.IMClient;
import com.im.client.config.ClientCfg;
import com.im.client.listener.IMEvent;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * 声音提示线程：按事件类型播放设置中的声音文件，一次一个，按到达顺序。
 */
public class Sounder extends Thread {

    private static final Logger logger = LogManager.getLogger(Sounder.class);

    private final LinkedBlockingQueue<String> files = new LinkedBlockingQueue<String>();
    private volatile boolean stop = false;
    private Clip clip;

    public Sounder() {
        super("Sounder");
        setDaemon(true);
    }

    /** 上线、下线、音视频请求各有其声音，其他事件用新消息的声音；未设置的声音不播放 */
    public void play(IMEvent event) {
        ClientCfg cfg = IMClient.getApp().getClientCfg();
        String file;
        switch (event.getCmd()) {
        case IMEvent.EVN_USER_ONLINE:
        case IMEvent.EVN_VISITOR_ONLINE:
            file = cfg.getOnlineSoundFile();
            break;
        case IMEvent.EVN_USER_OFFLINE:
        case IMEvent.EVN_VISITOR_OFFLINE:
            file = cfg.getOfflineSoundFile();
            break;
        case IMEvent.EVN_AUDIO_REQ:
        case IMEvent.EVN_VIDEO_REQ:
            file = cfg.getAudioSoundFile();
            break;
        default:
            file = cfg.getMessageSoundFile();
        }
        if (file != null && !file.isEmpty()) {
            files.offer(file);
        }
    }

    /** 停止正在播放的声音，并丢弃等待播放的 */
    public synchronized void closeAllSound() {
        files.clear();
        if (clip != null) {
            clip.stop();
        }
    }

    public void setStop(boolean stop) {
        this.stop = stop;
        if (stop) {
            closeAllSound();
            interrupt();
        }
    }

    public void run() {
        while (!stop) {
            try {
                // take blocks while the queue is empty; the interrupt from setStop ends the loop
                // even then.
                playFile(files.take());
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void playFile(String file) throws InterruptedException {
        try (AudioInputStream in = AudioSystem.getAudioInputStream(new File(file));
                Clip c = AudioSystem.getClip()) {
            // The STOP line event releases the latch both when the sound ends and when
            // closeAllSound stops the clip.
            final CountDownLatch done = new CountDownLatch(1);
            c.addLineListener(e -> {
                if (e.getType() == LineEvent.Type.STOP) {
                    done.countDown();
                }
            });
            c.open(in);
            synchronized (this) {
                clip = c;
            }
            c.start();
            done.await();
        } catch (InterruptedException e) {
            // The interrupt is rethrown so that run exits. Other failures, such as an unreadable
            // file, are only logged, and the next queued file is played.
            throw e;
        } catch (Exception e) {
            logger.warn("unable to play sound " + file + ": " + e);
        } finally {
            synchronized (this) {
                clip = null;
            }
        }
    }
}
