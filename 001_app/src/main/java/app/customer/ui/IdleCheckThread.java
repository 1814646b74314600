package app.customer.ui;

import android.os.Message;

public class IdleCheckThread extends Thread {
    public final CameraFragment2 owner;
    public IdleCheckThread(CameraFragment2 cameraFragment) {
        owner = cameraFragment;
    }

    @Override
    public void run() {
        // polls until 500 ms have passed since the press started, then posts message 11 once
        while (owner.isKeyPressed) {
            owner.isPressTime2 =System.currentTimeMillis();
            if((owner.isPressTime2-owner.isPressTime1)>=500){
                owner.isKeyPressed = false;
                Message msg = owner.handler.obtainMessage();
                msg.what = 11;
                owner.handler.sendMessage(msg);
            }
        }
    }
}
