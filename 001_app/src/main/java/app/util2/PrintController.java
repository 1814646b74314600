/*
 * Drives Bluetooth receipt printing of one text content to a printer address for a requested
 * number of copies. A caller constructs the controller, sets copies and the photo and signature
 * flags, then calls open. For the FT9DDDYJ type, open connects through PrinterManager and prints
 * with printDirect; otherwise it opens a BluetoothConnection and prints with printContent. Each
 * print increments copiesPrinted, and while more than one copy remains it starts a once-per-second
 * countdown whose handler shows a tear-paper dialog and prints the next copy through confirmPrint.
 * The link is closed once copiesPrinted equals copies.
 */
package app.util2;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import app.config.AppConfig;
import app.config.PrintMode;
import app.sales.query.SalesQueries;
import android.app.AlertDialog;

import app.ui.dialog.ConfirmDialog;
import app.util.bind.ValueHelper;

import printer.escpos.PrinterPort;
import printer.escpos.PrinterManager;
import printer.escpos.EscCommand;
import printer.escpos.Alignment;
import f.o.a.bluetooth.BluetoothConnection;
import f.o.a.bluetooth.Connection;
import f.o.a.bluetooth.ConnectionException;
import f.o.a.printer.CpclPrinter;
import f.o.a.printer.PrinterLanguage;
import f.o.a.printer.ZebraPrinter;
import f.o.a.printer.ZplPrinter;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

public class PrintController {

    /**
     * Target count compared with copiesPrinted after each copy. The constructor does not set it;
     * left at 0, copiesPrinted never equals it and the closing step never runs.
     */
    public int copies = 0;         //需要打印的份数
    public int copiesPrinted = 0;         //打印完成的份数
    public String content = "";                //本次打印的内容
    public String address = "";
    public boolean hasPhoto = false;
    public boolean hasSignature = false;

    public Connection connection;            // 当前连接打印机
    public ZebraPrinter commander;       //加载打印命令设置
    /**
     * Set and cleared by statusHandler codes 101 to 104, and cleared by printDirect after the last
     * copy; connectAndPrint skips reconnecting while it is true.
     */
    public boolean connected = false;       //蓝牙连接成功
    public boolean resetPending = false;
    public Activity activity = null;         //执行打印的窗体
    public Timer countdownTimer = null;         //定时打印倒计时
    public int countdown = 0;         //打印倒计时

    public BluetoothAdapter bluetoothAdapter = null;         //蓝牙连接相关属性
    public BluetoothDevice bluetoothDevice = null;

    public AlertDialog dialog = null;
    public Button printButton = null;
    /**
     * Set to 1 when the user presses the dialog button, so the zero tick does not print that copy
     * again; reset to 0 when a countdown ends.
     */
    public int confirmed = 0;

    //倒计时期间更新按钮文字，倒计时结束时打印下一份
    public Handler countdownHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The first tick of a countdown has no dialog yet, so it builds one whose button
            // starts at 5 s. Later ticks only relabel that button with the remaining seconds taken
            // from arg1.
            if (dialog != null) {
                printButton.setText(new StringBuilder().append("(").
                        append(msg.arg1).append("s)打印").toString());
            } else {
                ConfirmDialog.ConfirmDialogBuilder builder =
                        new ConfirmDialog.ConfirmDialogBuilder(activity);
                builder.title = "提示";
                builder.message = "请撕纸，即将为你打印下一份。";
                builder.confirmText = "(5s)打印";
                builder.listener = new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm(boolean isOfflineMode) {
                        confirmPrint(PrintController.this);
                        dialog.cancel();
                        confirmed = 1;
                    }
                };
                builder.cancelable = false;
                dialog = builder.show();
                printButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            }
            // At zero, the next copy is printed unless the button already did it. The timer cancel
            // here also discards any timer that confirmPrint just started.
            if (msg.arg1 == 0) {
                if (confirmed != 1) {
                    PrintController.this.confirmPrint(PrintController.this);
                }
                dialog.cancel();
                dialog = null;
                countdownTimer.cancel();
                confirmed = 0;
            }
            // Each tick schedules the next one, so the chain continues with whatever value
            // printing may have reset countdown to. With countdown at 0, the scheduled task does
            // nothing and the chain stops.
            startCountdown();
        }
    };

    public PrinterManager printerManager = null;      //用于FT9打印功能

    /**
     * Runs on the main looper and is passed to PrinterManager.getInstance. Negative codes and 0
     * only show status toasts. Code 101 marks the printer connected, and 102 to 104 mark it
     * disconnected, with a toast for 102 and 104.
     */
    public Handler statusHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Toast msgToast = null;
            switch (msg.what) {
                case -3:
                    msgToast = Toast.makeText(activity, "打印机开盖!",
                            Toast.LENGTH_LONG);
                    break;
                case -2:
                    msgToast = Toast.makeText(activity, "打印机缺纸!",
                            Toast.LENGTH_LONG);
                    break;
                case -1:
                    msgToast = Toast.makeText(activity, "打印机通信异常常，请检查蓝牙连接!",
                            Toast.LENGTH_LONG);
                    break;
                case 0:
                    msgToast = Toast.makeText(activity, "打印机通信正常!",
                            Toast.LENGTH_LONG);
                    break;
                case 103:
                    connected = false;
                    break;
                case 101:
                    connected = true;
                    break;
                case 102:
                    connected = false;
                    msgToast = Toast.makeText(activity, "打印机连接失败!",
                            Toast.LENGTH_SHORT);
                    break;
                case 104:
                    connected = false;
                    msgToast = Toast.makeText(activity, "没有找到打印机连接",
                            Toast.LENGTH_SHORT);
                    break;
            }
            if (msgToast != null) {
                msgToast.show();
            }
        }
    };

    /**
     * Only stores the arguments; no connection is made until open is called.
     */
    public PrintController(Activity activity, String address, String content) {
        this.activity = activity;
        this.address = address;
        this.content = content;
    }

    /**
     * Schedules a single task one second ahead on a new Timer. The task decrements countdown and
     * posts the new value as arg1, and countdownHandler calls back here, which produces one tick
     * per second. Example: countdown 6 yields messages 5, 4, 3, 2, 1, 0.
     */
    public final void startCountdown() {
        countdownTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (countdown > 0) {
                    countdown--;
                    Message message = Message.obtain();
                    message.arg1 = countdown;
                    countdownHandler.sendMessage(message);
                }
            }
        };
        countdownTimer.schedule(task, 1000);
    }

    /**
     * Prints one more copy through the path that matches the configured printer type. The argument
     * is the number of copies still outstanding, which only decides whether another countdown
     * follows. Failures are shown as a toast and logged rather than thrown.
     */
    public static void confirmPrint(PrintController printController) {
        try {
            if (AppConfig.getPrinterType() == PrintMode.FT9DDDYJ) {
                printController.printDirect(printController.copies - printController.copiesPrinted);
            } else {
                printController.printContent(printController.copies - printController.copiesPrinted);
            }
        } catch (Exception e) {
            UiHelper.showToast("打印失败！");
            SalesQueries.writeLog("打印失败", e.getMessage());
        }
    }

    @SneakyThrows
    public void open() {
        // Both checks are against null only, so an empty content or address passes.
        if (null == content) throw new Exception("没有设置要答应的内容。");
        if (null == address) throw new Exception("没有指定打印机的地址。");
        try {
            if (AppConfig.getPrinterType() == PrintMode.FT9DDDYJ) {
                connectAndPrint(copies);

            } else {
                // Blocking connect path: the loop below polls the connected flag every 500 ms
                // until it turns true, then waits one more second before the command set is
                // created and printing begins.
                connection = new BluetoothConnection(address);
                //连接打印机
                ((BluetoothConnection) connection).connect();
                //阻塞等待连接完成
                while (!((BluetoothConnection) connection).connected)
                    Thread.sleep(500);
                //缓冲1秒。
                Thread.sleep(1000);
                //根据打印机的指令选择命令集
                commander = (PrinterLanguage.CPCL == PrinterLanguage.CPCL ? new CpclPrinter(connection) : new ZplPrinter(connection));
                printContent(copies);
            }
        } catch (Exception exception) {
            // On any failure the Bluetooth link is dropped before the exception is rethrown;
            // SneakyThrows lets checked exceptions pass without a throws clause.
            if (connection != null) ((BluetoothConnection) connection).disconnect();
            throw exception;
        }
    }

    /**
     * Sends one copy over connection in this order: top stamp image, body, signature image, then
     * either the bottom stamp or a paper feed. commander is only created in open, so the image
     * steps rely on that path having run. Example with copies 3: the first two calls receive 3 and
     * 2 and each starts a countdown. The third call receives 1, prints without a countdown and,
     * with copiesPrinted now 3, disconnects.
     */
    @SneakyThrows
    public final void printContent(int printCount) {
        //打印印章图片
        if (hasPhoto && (AppConfig.getPrinterType() == PrintMode.BanMa
                || AppConfig.getPrinterType() == PrintMode.T9)) {
            File signFile = new File(AppConfig.ptStampImagePath);
            if (signFile.exists()) {
                commander.printImage(AppConfig.ptStampImagePath, 0, 0);
            }
        }

        // This type gets the whole content as one encoded block, so the barcode and QR markers
        // below are not interpreted for it.
        if (AppConfig.getPrinterType() == PrintMode.DDJMDYJ) {
            connection.write(encodeData(this.content, address.replace(":", ""), AppConfig.getPrinterType()));
        } else {
            // Limit -1 keeps trailing empty strings, so blank lines at the end of content still
            // produce line breaks.
            for (String line : this.content.split("\r\n", -1)) {
                // A line that is exactly {{tm:digits}} becomes a barcode; for {{tm:123456}} the
                // data sent is 123456.
                if (Pattern.matches("\\{\\{tm:\\d+\\}\\}", line)) {
                    String barcode = line.replace("{{tm:", "").replace("}}", "").replace("\r", "");
                    EscCommand barcodeCmd = new EscCommand((byte) 73, 2, 50, 2, barcode);
                    connection.write(barcodeCmd.encode());
                } else if (Pattern.matches("\\{\\{ewm:\\S+\\}\\}", line)) {
                    String qrCode = line.replace("{{ewm:", "").replace("}}", "").replace("\r\n", "");
                    EscCommand qrCodeCmd = new EscCommand((byte) 102, 2, 3, 5, qrCode);
                    connection.write(qrCodeCmd.encode());
                } else {
                    // Plain lines are encoded for the printer type, and each is followed by a CRLF
                    // written without that encoding.
                    connection.write(encodeData(line, address.replace(":", ""), AppConfig.getPrinterType()));
                    connection.write("\r\n".getBytes());
                }
            }
        }

        // The signature image has a fixed name under FileUtils.rootPath and the package name, and
        // it is printed only for the two image-capable types.
        if (hasSignature && (AppConfig.getPrinterType() == PrintMode.BanMa
                || AppConfig.getPrinterType() == PrintMode.T9)) {//签名不为空
            File file = new File(FileUtils.rootPath
                    + AppUtils.packageName + File.separator + "signName.jpg");
            if (file.exists()) {
                commander.printImage(FileUtils.rootPath
                        + AppUtils.packageName + File.separator
                        + "signName.jpg", 0, 0);
            }
        }

        // The bottom stamp is placed at x 150. When the file is absent or hasPhoto is off, feed
        // characters are sent instead: one carriage return for BanMa and three for the other
        // types. With a stamp present on any other type, nothing is sent here.
        if (ValueHelper.fileExists(AppConfig.stampImagePath) && hasPhoto) {
            if (AppConfig.getPrinterType() == PrintMode.BanMa
                    || AppConfig.getPrinterType() == PrintMode.T9) {
                commander.printImage(AppConfig.stampImagePath, 150, 0);
            }
        } else {
            if (AppConfig.getPrinterType() == PrintMode.BanMa) {
                connection.write(encodeData("\r", address.replace(":", ""), AppConfig.getPrinterType()));
            } else {
                connection.write(encodeData("\r\r\r", address.replace(":", ""), AppConfig.getPrinterType()));
            }
        }
        // More copies remain: after a 3 s pause, which blocks the calling thread, the countdown
        // starts at 6, so the first tick shows 5.
        if (printCount > 1) {
            Thread.sleep(3000);
            countdown = 6;
            startCountdown();
        }

        copiesPrinted++;
        // Disconnect errors are only printed or logged, never rethrown, so the copy counts as
        // printed either way.
        if (copies == copiesPrinted) {
            try {
                ((BluetoothConnection) connection).disconnect();
            } catch (ConnectionException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    SalesQueries.writeLog("关闭打印机失败！", e.getMessage(), true);
                } catch (Exception logException) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * PrinterManager counterpart of printContent: the whole content goes out as one text block,
     * with no barcode or QR markers, and images are decoded to bitmaps here. The parameter copies
     * shadows the field and only controls the countdown; the closing check reads this.copies.
     */
    @SneakyThrows
    public final void printDirect(int copies) {
        printerManager.sendBytes(new byte[]{27, 100, (byte) 1});
        if (hasPhoto) {
            File signFile = new File(AppConfig.ptStampImagePath);
            if (signFile.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(AppConfig.ptStampImagePath);
                printerManager.printBitmap(bitmap, Alignment.NONE, 0, false);
            }
        }

        printerManager.sendText(content);

        if (hasSignature) {
            String signaturePath = FileUtils.rootPath
                    + AppUtils.packageName + File.separator + "signName.jpg";
            if (ValueHelper.fileExists(signaturePath)) {
                printerManager.printBitmap(BitmapFactory.decodeFile(signaturePath),
                        Alignment.NONE, 0, false);
            }
        }

        if (ValueHelper.fileExists(AppConfig.stampImagePath) && hasPhoto) {
            printerManager.printBitmap(BitmapFactory.decodeFile(AppConfig.stampImagePath),
                    Alignment.NONE, 0, false);
        } else {
            // Without a bottom stamp, two carriage returns end the copy.
            printerManager.sendText("\r" + "\r");
        }
        if (copies > 1) {
            Thread.sleep(3000);
            countdown = 6;
            startCountdown();
        }

        copiesPrinted++;
        // After the last copy this closes the static port and clears PrinterManager.instance, so the next job's
        // connectAndPrint has to reopen them. The final 103 message marks the controller
        // disconnected.
        if (this.copies == copiesPrinted) {
            connected = false;
            if (printerManager != null) {
                //关闭打印机端口
                PrinterPort port = PrinterManager.port;
                if (port == null) {
                    Log.e("printer", "close failed! myPrinterPort is null");
                } else {
                    port.close();
                }
                PrinterManager.instance = null;
            }
            if (resetPending) {
                resetPending = false;
            }
            // A BluetoothConnection left from the other print path is disconnected only while it
            // reports connected, then released.
            if (connection != null) {
                try {
                    if (((BluetoothConnection) connection).connected) {
                        ((BluetoothConnection) connection).disconnect();
                    }
                } catch (ConnectionException e) {
                    e.printStackTrace();
                }
                connection = null;
            }
            statusHandler.sendEmptyMessage(103);
        }
    }

    /**
     * Reuses the existing PrinterManager when connected is already true. Otherwise it resolves the
     * device from address on the default adapter and checks up to three times for an open
     * PrinterManager port, waiting 2 s after each failed check, before printing.
     */
    public final void connectAndPrint(int printCount) {
        if (!connected) {
            if (bluetoothAdapter != null) {
                // Discovery is cancelled on the adapter kept from a previous call, if any, before
                // the default adapter is fetched again.
                bluetoothAdapter.cancelDiscovery();
            }
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null) {
                bluetoothDevice = bluetoothAdapter.getRemoteDevice(address);
            }
            // If no adapter is available, bluetoothDevice keeps whatever an earlier call stored,
            // so this exception is thrown only when no device was ever resolved.
            if (bluetoothDevice == null) {
                throw new RuntimeException("未能正常连接到打印机！");
            } else {
                printerManager = PrinterManager.getInstance(bluetoothDevice, statusHandler);
            }

            boolean canPrint = false;
            for (int i = 0; i < 3; i++) {
                //打开打印机端口
                PrinterPort port = PrinterManager.port;
                if (port == null) {
                    Log.e("printer", "no init the printer and myPrinterPort is null");
                    canPrint = false;
                } else {
                    canPrint = port.isOpen();
                    if (!canPrint) {
                        PrinterManager.instance = null;
                    }
                }
                if (canPrint) {
                    break;
                }
                // This runs even after the third failed check, so that attempt also waits 2 s,
                // about 6 s in total before the exception below.
                printerManager = PrinterManager.getInstance(bluetoothDevice, statusHandler);
                try {
                    Thread.sleep(2000L);
                } catch (Exception e) {
                }
            }
            if (!canPrint) {
                throw new RuntimeException("未能连接到打印机！");
            }
        }
        printDirect(printCount);
    }

    /**
     * Turns text into GBK bytes. For DDJMDYJ it first appends three newline and carriage-return
     * pairs, then XORs every byte with the counter bytes, which are the printer address without
     * colons, lower-cased. Any exception is logged with the content and makes the method return
     * null.
     */
    public final byte[] encodeData(String content, String counter, PrintMode printMode) {
        byte[] data;
        try {
            if (printMode == PrintMode.DDJMDYJ) {
                content += "\n\r\n\r\n\r";
            }
            data = content.getBytes("GBK");
            if (printMode == PrintMode.DDJMDYJ) {
                counter = counter.toLowerCase();
                byte[] counters = new byte[counter.getBytes().length];
                // Each counter byte is turned into two hex digits and parsed back, which leaves
                // values below 0x80 unchanged: for 'a' (0x61), the text 0x61 decodes to 97. A byte
                // of 0x80 or more exceeds Byte's range and throws, so the method returns null.
                for (int i = 0; i < counter.getBytes().length; i++) {
                    String hexStr = Integer.toHexString(counter.getBytes()[i] & 0xFF);
                    if (hexStr.length() == 1) {
                        hexStr = '0' + hexStr;
                    }
                    counters[i] = Byte.decode("0x" + hexStr);
                }
                int len = 0;
                // Data byte i uses counter byte i mod 12, so data index 12 reuses counters[0], and
                // the counter needs at least 12 bytes.
                for (int i = 0; i < data.length; i++) {
                    data[i] ^= counters[(len % 12)];
                    len++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            SalesQueries.writeLog(content, e.getMessage());
            data = null;
        }
        return data;
    }
}
