/*
 * When run, pops the current fragment of MasterScanner's static activity; the constructor argument
 * is ignored.
 */
package app.scanner;

public class MasterUiTask implements Runnable{

    public MasterUiTask(MasterScanner aThis) {
    }


    //扫码后在UI线程更新扫码状态
    @Override
    public void run(){
        MasterScanner.activity.popFragment(false,null,true);
    }
}
