/*
 * Stand-in for the maker's recorder screen (not served). A plain stand-in for a microphone-backed
 * screen: recording runs from the screen's start until the user taps "停止录音"; it then writes
 * the recording (silence here, 8 kHz 16-bit mono WAV, for the time it ran) to a file in the app's
 * storage and finishes with RESULT_OK and that file's path as the extra "path".
 */
package com.supfeelnet.pub.voice.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AudioShotActivity extends Activity {
    private static final int RATE = 8000;
    private long startedAt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button stop = new Button(this);
        stop.setText("停止录音");
        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopRecording();
            }
        });
        setContentView(stop);
        startedAt = SystemClock.elapsedRealtime();
    }

    private void stopRecording() {
        long ms = Math.max(1, SystemClock.elapsedRealtime() - startedAt);
        int dataBytes = (int) (RATE * ms / 1000) * 2;
        File file = new File(getFilesDir(), "audio_" + System.currentTimeMillis() + ".wav");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes(36 + dataBytes));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(RATE));
            out.writeInt(Integer.reverseBytes(RATE * 2));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(dataBytes));
            out.write(new byte[dataBytes]);
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra("path", file.getPath()));
        finish();
    }
}
