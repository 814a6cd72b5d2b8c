/*
 * Collects timestamped payment log lines in one shared in-memory buffer and can ship the whole
 * buffer as a single exception report through the transfer manager. log appends a line and mirrors
 * it to debug output. clear empties the buffer, first sending it if setSendForce was called since
 * the last clear. sendToServer puts a reason line first, queues the text and empties the buffer.
 * Instance methods synchronize on the single instance, so appends and sends do not interleave.
 */
package ru.pelraro.mrgservice;

import android.os.Bundle;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Set;

/**
 * Детализированный лог платежа, накапливаемый и при необходимости отправляемый на сервер.
 *
 */
public class MRGSPayLog {
    /**
     * Private so that instances come only from instance().
     */
    private MRGSPayLog (){}
    private static MRGSPayLog _instance = null;
    private final StringBuffer _buff = new StringBuffer();

    /**
     * Set by setSendForce and reset inside clear after sending, so one request produces at most
     * one forced send.
     */
    private boolean _sendForce = false;
    private static final String TAG = "MRGSPayLog";

    synchronized void add (String tag, String mess) {
        Calendar c = Calendar.getInstance();
        // Uses the device's default zone and locale; each line reads as bracketed date and time,
        // process id, " - ", the tag in brackets, a colon, then the message.
        SimpleDateFormat sdf = new SimpleDateFormat("[yyyy:MM:dd HH:mm:ss] ");
        String strDate = sdf.format(c.getTime());

        Log.d(TAG, "add: [" + tag + "]: " + mess);
        // The buffer has no size limit and grows until clear or sendToServer empties it.
        _buff.append(strDate)
                .append(android.os.Process.myPid()).append(" - ")
                .append("[")
                .append(tag)
                .append("]:")
                .append(mess).append("\n");
    }
    synchronized void clear (){
        if(isSendForce()){
            // Sending must come before truncation, since sendToServer reads the buffer and empties
            // it itself.
            sendToServer("Force send info");
            sendForce(false);
        }
        // зачищаем
        _buff.setLength(0);
    }
    synchronized boolean isSendForce(){
        return _sendForce;
    }
    synchronized void sendForce(boolean force){
        _sendForce = force;
    }


    /**
     * Помечает, что накопленный лог нужно отправить при очистке.
     */
    static void setSendForce (){
        instance().sendForce(true);
    }

    /**
     * Отправляет накопленный лог на сервер.
     *
     * @param finalError - строка, добавляемая в начало лога
     */
    public synchronized void sendToServer(String finalError){
        // The reason becomes the first line of the Description field.
        _buff.insert(0, finalError + "\n");

        MRGSMap params2Send = new MRGSMap();
        params2Send.put("GET", new MRGSMap("action", "HandleException"));
        MRGSMap post = new MRGSMap();

        post.put("Description", _buff.toString() );
        post.put("Reason", "MRGSPayLog");
        params2Send.put("POST", post);
        // Emptied once the text is copied into the request, so the same lines are not sent twice.
        _buff.setLength(0);
        MRGSTransferManager.addToSendingBuffer(params2Send);
    }



    /**
     * Synchronized on the class so that concurrent first calls create one instance.
     */
    static synchronized MRGSPayLog instance (){
        if (null == _instance ){_instance = new MRGSPayLog();}
        return _instance;
    }

    static void log (String tag, String text) {
        instance().add(tag, text);
        MRGSLog.d(tag + text);
    }


    static void log (String tag, String text, MRGSPurchaseItem item) {
        // A null item is written as a fixed placeholder instead of throwing.
        String itemString = null == item ? "MRGSPurchaseItem is (null)" : item.toString();
        instance().add(tag, text + " " + itemString);
        MRGSLog.d(tag + text + " " + itemString);
    }


    /**
     * Renders each entry as "key"="value" followed by ", "; for example, a bundle holding a=1
     * gives "a"="1", with the trailing separator. A null bundle gives "(null)", an empty one gives
     * "", and keys follow the bundle's own iteration order.
     */
    static String convert(Bundle extras){
        if(extras == null){
            return "(null)";
        }
        Set<String> keySet = extras.keySet();
        StringBuilder sb = new StringBuilder();
        for (String obj : keySet){
            sb.append ('"')
                    .append(obj)
                    .append("\"=\"")
                    .append(extras.get(obj))
                    .append("\", ");
        }
        return sb.toString();
    }




}
