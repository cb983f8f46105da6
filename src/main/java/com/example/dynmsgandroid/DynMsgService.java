/*
 * Runs a foreground service that keeps a TCP connection to a chat server and passes incoming
 * length-prefixed UTF-8 frames to a bound client. onStartCommand calls start, which launches a
 * worker thread that connects, runs readLoop and reconnects, plus a Timer that sends "@PING" every
 * 6 seconds and "@FASTCOMMANDS" from time to time. Parsed frames travel as Bundles to a Handler
 * (MessageProcessor), so listeners and notifications run on that Handler's thread and not on the
 * socket thread. Clients bind through ServiceBinder, install listeners and call send; until a
 * message listener is set, messages are buffered and shown as a notification. The socket and
 * output stream are shared between threads under the service's monitor, and onDestroy stops
 * everything in a fixed order.
 */
package com.example.dynmsgandroid;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import androidx.core.app.NotificationCompat;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class DynMsgService extends Service
{
    /**
     * Values of Message.what that the socket thread posts to MessageProcessor.
     */
    private final int MSG_STATUS_CONNECTED    = 1;
    private final int MSG_STATUS_DISCONNECTED = 2;
    private final int MSG_MESSAGE             = 3;
    /**
     * Static, so it is shared by every instance in the process and survives a stop and restart; it
     * holds the last 5 accepted chat frames for duplicate checks.
     */
    private static ArrayList<String> mProcessedMessages = new ArrayList<>();
    private static final String NOTIFICATION_CHANNEL_ID = "DynMsg";
    private static final String NOTIFICATION_CHANNEL_NAME = "Dyn Msg";
    /**
     * Every chat notification reuses this id, so each new one replaces the previous one instead of
     * stacking.
     */
    private static final int notifyId = 101;
    private static final String FOREGROUND_CHANNEL_ID = "DynMsgService";
    private static final String FOREGROUND_CHANNEL_NAME = "Dyn Msg Сервис";
    private static final int FOREGROUND_NOTIFY_ID = 100;

    private Socket mSocket = null;
    private OutputStream mOutputStream = null;
    /**
     * Set by stop and polled by the worker thread and readLoop; volatile so the change is seen
     * across threads.
     */
    private volatile boolean mClosing = false;
    /**
     * True while the worker thread runs; stop busy-waits until it drops back to false.
     */
    private volatile boolean mIsThread = false;

    public static class InMessage
    {
        public long time;
        public String text;
        public String userName;
    }

    public static abstract class OnStatusListener
    {
        public abstract void onConnect(boolean connect);
    }

    public static abstract class OnMessageListener
    {
        public abstract void onMessage(InMessage msg);
    }

    private OnMessageListener mOnMessageListener = null;
    private OnStatusListener mOnStatusListener = null;
    /**
     * Messages that arrived while no message listener was set, capped at 8 with the oldest
     * dropped, and flushed by setOnMessageListener.
     */
    private ArrayList<InMessage> mOfflineMessages = new ArrayList<InMessage>();
    private MessageProcessor mMessageProcessor = null;
    private Timer mTimer = null;

    /**
     * Created in start with the default Handler constructor, so it runs on the looper of the
     * thread that called start, which is the thread running onStartCommand.
     */
    private class MessageProcessor extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
                case MSG_STATUS_CONNECTED:
                    if(mOnStatusListener != null)
                        mOnStatusListener.onConnect(true);
                    break;

                case MSG_STATUS_DISCONNECTED:
                    if(mOnStatusListener != null)
                        mOnStatusListener.onConnect(false);
                    break;

                // Command frames arrive here with time 0 and an empty userName.
                case MSG_MESSAGE:
                    Bundle nd = msg.getData();
                    DynMsgService.this.onMessage(nd.getLong("time"), nd.getString("text"),
                            nd.getString("userName"));
                    break;
            }
        }
    }
    /**
     * Hands the service instance itself to bound clients, which then call its public methods
     * directly.
     */
    public class ServiceBinder extends Binder
    {
        public DynMsgService getService()
        {
            return DynMsgService.this;
        }
    }
    private ServiceBinder mServiceBinder = new ServiceBinder();
    private String userName;
    private NotificationCompat.Builder notificationBuilder = null;
    private NotificationManager notificationManager = null;
    private int fastCommandRequestCount = 0;

    /**
     * Creates the chat channel at default importance on API 26 and later, and prepares one
     * reusable builder that addNotification fills for each message.
     */
    private void initNotifications()
    {
        if(notificationManager == null)
            notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel notificationChannel =
                new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(getString(R.string.noticationChannelDesc));
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(false);
            notificationChannel.setShowBadge(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        notificationBuilder.setSmallIcon(R.drawable.notify_icon);
        notificationBuilder.setColor(0xFF9D51D1);
        notificationBuilder.setShowWhen(true);
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
        notificationBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND);
        notificationBuilder.setAutoCancel(true);
        Intent resultIntent = new Intent(this, MainActivity.class);
        // Request code 0 and the same intent are used in initForeground too, so both notifications
        // resolve to one PendingIntent that opens MainActivity.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(resultPendingIntent);
    }

    /**
     * After this, notificationBuilder is null, so addNotification does nothing until
     * initNotifications runs again.
     */
    private void deleteNotifications()
    {
        if(notificationManager != null)
        {
            notificationManager.cancelAll();
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                notificationManager.deleteNotificationChannel(NOTIFICATION_CHANNEL_ID);
            notificationBuilder.clearActions();
            notificationBuilder = null;
            notificationManager = null;
        }
    }

    /**
     * Uses a separate low-importance channel so the ongoing notification makes no sound;
     * startForeground keeps the service running in the foreground.
     */
    private void initForeground()
    {
        if(notificationManager == null)
            notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel notificationChannel =
                    new NotificationChannel(FOREGROUND_CHANNEL_ID, FOREGROUND_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription(getString(R.string.aboutText));
            notificationChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        NotificationCompat.Builder foregroundBuilder = new NotificationCompat.Builder(this, FOREGROUND_CHANNEL_ID);
        foregroundBuilder.setSmallIcon(R.drawable.notify_icon);
        foregroundBuilder.setColor(0xFF9D51D1);
        foregroundBuilder.setContentTitle(getString(R.string.app_name));
        foregroundBuilder.setContentText(getString(R.string.foregroundContentDesc));
        foregroundBuilder.setAutoCancel(false);
        foregroundBuilder.setSound(null);
        Intent resultIntent = new Intent(this, MainActivity.class);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        foregroundBuilder.setContentIntent(resultPendingIntent);
        startForeground(FOREGROUND_NOTIFY_ID, foregroundBuilder.build());
    }

    private void deleteForeground()
    {
        stopForeground(true);
    }

    /**
     * The server's timestamps are in seconds and setWhen takes milliseconds, so 5 becomes 5000.
     */
    private void addNotification(long timeStamp, String text, String userName)
    {
        if(notificationBuilder != null)
        {
            notificationBuilder.setContentText(text);
            notificationBuilder.setContentTitle(userName);
            notificationBuilder.setWhen(timeStamp * 1000);
            Notification notification = notificationBuilder.build();
            notificationManager.notify(notifyId, notification);
        }
    }

    /**
     * Runs under the lock so sendRaw and isConnected never see a closed socket paired with a live
     * stream. Closing the socket also makes a read blocked in readLoop throw, which ends that
     * loop.
     */
    private void close()
    {
        synchronized(this)
        {
            try
            {
                if(mSocket != null && !mSocket.isClosed())
                    mSocket.close();
            }
            catch(Exception ignored)
            {
            }
            mSocket = null;
            mOutputStream = null;
        }
    }

    /**
     * Returns true only when the socket is connected and its output stream is obtained. A port of
     * 0 or an empty host fails at once, and the worker then sleeps 1 s and retries. The connect
     * call has a 5000 ms timeout.
     */
    private boolean connect(String host, int port)
    {
        close();
        if(port == 0 || host.isEmpty())
            return false;
        synchronized(this)
        {
            // Only the assignment is locked; the connect that can block for up to 5 s runs outside
            // the lock, so sendRaw and isConnected are not held up.
            mSocket = new Socket();
        }
        try
        {
            SocketAddress socketAddress = new InetSocketAddress(host, port);
            mSocket.connect(socketAddress, 5000);
        }
        catch(Exception ignored)
        {
            return false;
        }
        synchronized(this)
        {
            try
            {
                mOutputStream = mSocket.getOutputStream();
            }
            catch(Exception ignored)
            {
                try
                {
                    mSocket.close();
                }
                catch(Exception ignored2)
                {
                }
                mSocket = null;
                mOutputStream = null;
                return false;
            }
        }
        return true;
    }

    /**
     * Reads frames until the stream ends, a read fails, mClosing is set or a length is out of
     * range. After it returns, the worker reports the disconnect and closes the socket.
     */
    private void readLoop()
    {
        InputStream is;
        try
        {
            is = mSocket.getInputStream();
        }
        catch(Exception ignored)
        {
            return;
        }
        for(;;)
        {
            if(mClosing)
                break;
            // each packet starts with a 4-byte little-endian length
            byte lenArray[] = new byte[4];
            int r;
            int lenOffset = 0;
            for(;;)
            {
                try
                {
                    // A single read may return fewer than 4 bytes, so reading continues until the
                    // whole header is collected.
                    r = is.read(lenArray, lenOffset, 4 - lenOffset);
                }
                catch(Exception ignored)
                {
                    return;
                }
                // A zero-byte read is retried unless shutdown has been requested; a negative
                // result means the stream ended and ends the loop.
                if(r == 0)
                {
                    if(mClosing)
                        return;
                    continue;
                }
                if(r < 0 || mClosing)
                    return;
                lenOffset += r;
                if(lenOffset == 4)
                    break;
            }
            // Assembles the length with byte 0 lowest, for example bytes 0x10 0 0 0 give 16 and 0
            // 0x01 0 0 give 256; the masks stop sign extension of negative bytes.
            int len = ((lenArray[0] & 255) |
                      ((lenArray[1] << 8) & 0xFF00) |
                      ((lenArray[2] << 16) & 0xFF0000) |
                      ((lenArray[3] << 24) & 0xFF000000));
            // A set top bit gives a negative length; that, or anything over 131072 bytes, ends the
            // loop and so the connection.
            if(len < 0 || len > 1024 * 128)
                break;
            byte data[] = new byte[len];
            int offset = 0;
            // Unlike the header loop, a zero-byte read here simply loops again.
            while(!mClosing && offset < len)
            {
                try
                {
                    r = is.read(data, offset, len - offset);
                }
                catch(Exception ignored)
                {
                    return;
                }
                if(r < 0)
                    return;
                offset += r;
            }
            // A payload cut short can only come from mClosing, since every other exit has already
            // returned.
            if(offset < len || mClosing)
                return;
            String txt = null;
            try
            {
                txt = new String(data, "UTF-8");
            }
            catch(Exception ignored)
            {
            }
            if(txt != null)
                onRecvRawMsg(txt);
        }
    }

    private void onRecvRawMsg(String txt)
    {
        if(txt.compareTo("@PING") == 0)
            return;
        if(txt.startsWith("@"))
        {
            Bundle nd = new Bundle();
            nd.putLong("time", 0);
            nd.putString("text", txt);
            nd.putString("userName", "");
            Message nm = Message.obtain();
            nm.what = MSG_MESSAGE;
            nm.setData(nd);
            mMessageProcessor.sendMessage(nm);
            return;
        }
        // format: "<time>/<userName>: <text>"
        int slashPos = txt.indexOf("/");
        if(slashPos < 0)
            return;
        String timeStr = txt.substring(0, slashPos);
        long time;
        try
        {
            // A prefix that is not a number, such as "abc/x: y", drops the frame.
            time = Long.parseLong(timeStr);
        }
        catch(Exception ignored)
        {
            return;
        }
        // The search starts at the slash, so for "42/bob: hi: there" colonPos is 6, userName
        // becomes "bob" and text becomes "hi: there".
        int colonPos = txt.indexOf(": ", slashPos);
        if(colonPos < 0)
            return;

        // The dedup key is the whole frame, so only the same text from the same user in the same
        // second counts as a duplicate.
        boolean isProcessed = false;
        for(int i = 0; i < mProcessedMessages.size(); i++)
        {
            if(mProcessedMessages.get(i).compareTo(txt) == 0)
            {
                isProcessed = true;
                break;
            }
        }
        if(isProcessed)
            return;
        // Trims the history so only the 5 most recent frames are compared.
        while(mProcessedMessages.size() >= 5)
            mProcessedMessages.remove(0);
        mProcessedMessages.add(txt);

        String userName = txt.substring(slashPos + 1, colonPos);
        String text = txt.substring(colonPos + 2);

        Bundle nd = new Bundle();
        nd.putLong("time", time);
        nd.putString("text", text);
        nd.putString("userName", userName);
        Message nm = Message.obtain();
        nm.what = MSG_MESSAGE;
        nm.setData(nd);
        mMessageProcessor.sendMessage(nm);
    }

    /**
     * Runs on the Handler's thread. Messages go straight to the listener when one is set;
     * otherwise they are buffered, and only non-command messages also raise a notification.
     */
    private void onMessage(long time, String text, String userName)
    {
        InMessage msg = new InMessage();
        msg.time = time;
        msg.text = text;
        msg.userName = userName;
        if(mOnMessageListener != null)
        {
            mOnMessageListener.onMessage(msg);
        }
        else
        {
            while(mOfflineMessages.size() >= 8)
                mOfflineMessages.remove(0);
            mOfflineMessages.add(msg);
            if(!msg.text.startsWith("@"))
                addNotification(time, text, userName);
        }
    }

    /**
     * Replays the buffered messages in arrival order, then clears them and cancels all
     * notifications. notificationManager is used directly, so this needs start to have run first.
     */
    public void setOnMessageListener(OnMessageListener mOnMessageListener)
    {
        this.mOnMessageListener = mOnMessageListener;
        if(this.mOnMessageListener != null)
        {
            for(int i = 0; i < mOfflineMessages.size(); i++)
                mOnMessageListener.onMessage(mOfflineMessages.get(i));
            mOfflineMessages.clear();
            notificationManager.cancelAll();
        }
    }

    /**
     * Reports the current state at once, so a new listener does not wait for the next change.
     */
    public void setOnStatusListener(OnStatusListener mOnStatusListener)
    {
        this.mOnStatusListener = mOnStatusListener;
        if(this.mOnStatusListener != null)
            mOnStatusListener.onConnect(isConnected());
    }

    private boolean sendRaw(String txt)
    {
        byte frame[];
        byte data[];
        try
        {
            data = txt.getBytes("UTF-8");
        }
        catch(Exception ignored)
        {
            return false;
        }
        int l = data.length;
        // 4-byte little-endian length followed by the payload
        frame = new byte[l + 4];
        frame[0] = (byte)(l & 255);
        frame[1] = (byte)((l >> 8) & 255);
        frame[2] = (byte)((l >> 16) & 255);
        frame[3] = (byte)((l >> 24) & 255);
        System.arraycopy(data, 0, frame, 4, l);
        synchronized(this)
        {
            try
            {
                if(mOutputStream != null || mSocket != null)
                {
                    if(mSocket.isConnected())
                    {
                        mOutputStream.write(frame);
                        return true;
                    }
                }
            }
            catch(Exception ignored)
            {
                return false;
            }
        }
        return false;
    }

    /**
     * mClosing is cleared and the Handler is created before the thread starts, because the thread
     * checks the flag and posts to the Handler. The timer's first tick comes after 6 s, and while
     * no socket is connected its sendRaw calls just return false.
     */
    private void start(String host, int port)
    {
        mClosing = false;
        initNotifications();
        initForeground();
        mMessageProcessor = new MessageProcessor();
        mTimer = new Timer();
        mTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                DynMsgService.this.sendRaw("@PING");
                fastCommandRequestCount++;
                if(fastCommandRequestCount > 10)
                {
                    fastCommandRequestCount = 0;
                    DynMsgService.this.sendRaw("@FASTCOMMANDS");
                }
            }
        }, 6000, 6000);
        // Worker cycle: connect, report connected, read until the link drops, report disconnected,
        // close, and repeat. A failed connect waits 1 s before the next try.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                mIsThread = true;
                fastCommandRequestCount = 0;
                for(;;)
                {
                    if(mClosing)
                        break;
                    if(connect(host, port))
                    {
                        mMessageProcessor.sendEmptyMessage(MSG_STATUS_CONNECTED);
                        if(fastCommandRequestCount == 0)
                        {
                            fastCommandRequestCount++;
                            sendRaw("@FASTCOMMANDS");
                        }
                        readLoop();
                        mMessageProcessor.sendEmptyMessage(MSG_STATUS_DISCONNECTED);
                        close();
                    }
                    else
                    {
                        try
                        {
                            Thread.sleep(1000);
                        }
                        catch(Exception ignored)
                        {
                        }
                    }
                }
                mIsThread = false;
            }
        }).start();
    }

    /**
     * The order matters: setting mClosing and closing the socket unblocks readLoop. Waiting for
     * mIsThread comes before mMessageProcessor is nulled, because the worker still posts the
     * disconnect status to it.
     */
    private void stop()
    {
        mClosing = true;
        mTimer.cancel();
        mTimer = null;
        close();
        while(mIsThread)
        {
            try
            {
                Thread.sleep(20);
            }
            catch(Exception ignored)
            {
            }
        }
        mOfflineMessages.clear();
        mMessageProcessor = null;
        mServiceBinder = null;
        mOnStatusListener = null;
        mOnMessageListener = null;
        deleteNotifications();
        deleteForeground();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Returns null once stop has run, because stop clears mServiceBinder.
        return mServiceBinder;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind when a client binds again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // START_REDELIVER_INTENT restarts the service after process death with the last intent, so
        // the extras are always there.
        String host = intent.getStringExtra("host");
        int port = intent.getIntExtra("port", 0);
        userName = intent.getStringExtra("userName");
        start(host, port);
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        stop();
    }

    /**
     * Formats the frame that onRecvRawMsg parses, with the time in whole seconds; at 1234567 ms
     * with userName "user1" and text "hi" it sends "1234/user1: hi".
     */
    public boolean send(String text)
    {
        long sendTime = System.currentTimeMillis();
        return sendRaw(Long.toString(sendTime / 1000) + "/" + userName + ": " + text);
    }

    /**
     * After close, mSocket is null, so this returns false once a connection has ended, even though
     * a socket's own isConnected flag stays true.
     */
    public boolean isConnected()
    {
        synchronized(this)
        {
            return mSocket != null && mSocket.isConnected();
        }
    }
}
