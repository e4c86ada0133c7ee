/*
 * Finds a USB device, gets permission for it, opens it and then exchanges HID-style packets with
 * it over interrupt endpoints. init stores the vendor and product filter, registers a broadcast
 * receiver and starts a scan on a five-thread pool. connectDevice claims interfaces, keeps one IN
 * and one OUT endpoint and starts a receive loop on the pool. Sends are split into 20-byte chunks,
 * each queued after the previous one succeeds. Received packets are posted to the main looper,
 * where loadData passes them to event parsers or the current request. close and the transfer tasks
 * share the connection fields under a read-write lock.
 */
package com.quavetro.platform.manager;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.quavetro.platform.kr.request.BaseReq;
import com.quavetro.platform.kr.request.ReqFactory;
import com.quavetro.platform.kr.request.SetDataSendReq;
import com.quavetro.platform.kr.response.BaseRsp;
import com.quavetro.platform.kr.response.EscalationRsp;
import com.quavetro.platform.listener.MessageCallBack;
import com.quavetro.platform.listener.OnEscalationListener;
import com.quavetro.platform.listener.OnMessageListener;
import com.quavetro.platform.listener.OnSpecialListener;
import com.quavetro.platform.listener.OtaMessageCallback;
import com.quavetro.platform.listener.UsbConnectListener;
import com.quavetro.platform.util.BleModeEvent;
import com.quavetro.platform.util.BleSpecialEvent;
import com.quavetro.platform.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 软件说明：USB 对接
 */
public class USBManager extends Agreement {
    /**
     * Volatile so that the double-checked locking in getInstance never hands out a reference to a
     * half-built instance.
     */
    private volatile static USBManager instance;
    /**
     * 设备已插入
     */
    public static final int CONNECT_ATTACHED = 0;
    /**
     * 连接失败
     */
    public static final int CONNECT_FAIL = 1;
    /**
     * 已断开
     */
    public static final int CONNECT_DETACHED = -1;
    /**
     * 连接完成
     */
    public static final int CONNECT_COMPLETED = 2;
    /**
     * 权限不足
     */
    public static final int CONNECT_PERMISSION_FAIL = 3;
    private final String TAG = USBManager.class.getSimpleName();
    private int vendorID = -1;//usb硬件制造商id
    private int productID = -1;//usb硬件类型id
    private int mFindCont = 3;
    /**
     * Set to true only by connectDevice once both endpoints are found, and cleared by close. It
     * stops the receive loop and blocks a second connectDevice.
     */
    private volatile boolean isConnect = false; //USB是否正确连接
    private Context mContext;
    private PendingIntent mPrtPermissionIntent;
    private UsbManager mUsbManager;
    private UsbConnectListener usbConnectListener;
    private OnMessageListener callback;
    /**
     * The same action string is used in the receiver's filter and in the permission PendingIntent,
     * so the system's reply to requestPermission reaches usbReceiver.
     */
    private final String USB_PERMISSION = "example.usb.permission";// 请求USB许可常量
    private boolean showAllLog = false;//是否不过滤打印

    public static USBManager getInstance() {
        if (instance == null) {
            synchronized (USBManager.class) {
                if (instance == null) {
                    instance = new USBManager();
                }
            }
        }
        return instance;
    }

    /**
     * 设置是否打印所有日志，(慎用,频繁拉起测试建议打开)
     *
     * @param showAllLog
     */
    public void setShowAllLog(boolean showAllLog) {
        this.showAllLog = showAllLog;
    }

    public void setUsbConnectListener(UsbConnectListener usbConnectListener) {
        this.usbConnectListener = usbConnectListener;
    }

    /**
     * 按键回调
     */
    private OnSpecialListener<? extends EscalationRsp> recordKeyListener;

    /**
     * 设置按键监听
     *
     * @param specialListener
     */
    public void setRecordKeyListener(OnSpecialListener<? extends EscalationRsp> specialListener) {
        this.recordKeyListener = specialListener;
    }

    /**
     * 被动 模式 监听回调
     */
    private OnEscalationListener<? extends EscalationRsp> escalationListener;

    /**
     * 注册被动模式监听
     */
    public void registerEscalationListener(OnEscalationListener<? extends EscalationRsp> escalationListener) {
        this.escalationListener = escalationListener;
    }

    /**
     * OTA 监听
     */
    private OtaMessageCallback otaCallback;

    /**
     * 设置OTA监听
     */
    public void setOtaMessageCallback(OtaMessageCallback otaCallback) {
        this.otaCallback = otaCallback;
    }

    /**
     * Gets events parsed by mode_message, which runs before any other parser in loadData.
     */
    private OnSpecialListener<? extends EscalationRsp> specialListener;

    /**
     * 特殊 模式  按键 监听回调
     */
    public void registerSpecialListener(OnSpecialListener<? extends EscalationRsp> specialListener) {
        this.specialListener = specialListener;
    }

    /**
     * Holds the last interface that connectDevice looped over, and close releases only this one.
     */
    private UsbInterface mUsbInterface;
    /**
     * Written under the write lock in close and read under the read lock by the send and receive
     * tasks.
     */
    private volatile UsbDeviceConnection mUsbDeviceConnection;
    /**
     * Sends and the receive loop take the read lock, so they can overlap. close takes the write
     * lock and so waits for a transfer in progress, at most its timeout.
     */
    private final ReentrantReadWriteLock mConnectionLock = new ReentrantReadWriteLock();
    private UsbEndpoint mUsbEndpointOut;//发送数据
    private UsbEndpoint mUsbEndpointIn;//接收数据
    private ExecutorService mThreadPool;//线程池

    /**
     * 所有设备连接初始化
     *
     * @param mContext
     */
    public void init(Context mContext) {
        //默认搜索所有USB设备
        init(mContext, -1, -1);
    }

    /**
     * 连接指定设备
     *
     * @param mContext
     * @param productID
     * @param vendorID
     */
    public void init(Context mContext, int productID, int vendorID) {
        // Must run before any other method, since the pool, manager and receiver are all created
        // here. A productID or vendorID of -1 means any device matches.
        this.mContext = mContext;
        this.productID = productID;
        this.vendorID = vendorID;
        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        // While connected, the receive loop holds one of the five threads; scans and
        // sends share the rest.
        mThreadPool = Executors.newFixedThreadPool(5);
        // The receiver is registered before the scan so that the permission reply from the scan is
        // not missed.
        registerReceiver();
        searchUsbDevice();
    }

    /**
     * 注册广播事件
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
        filter.addAction(USB_PERMISSION);
        // RECEIVER_NOT_EXPORTED exists from API 33. It stops other apps from sending this receiver
        // the permission action.
        if(Build.VERSION.SDK_INT >= 33) {
            mContext.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }else {
            mContext.registerReceiver(usbReceiver, filter);
        }
        Intent permissionIntent = new Intent(USB_PERMISSION);
        // Setting the package makes the permission broadcast explicit to this app.
        permissionIntent.setPackage(mContext.getPackageName());
        // From API 31 the PendingIntent must say whether it is mutable. It is mutable so the
        // system can add EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED when it fires.
        mPrtPermissionIntent = PendingIntent.getBroadcast(mContext, 0, permissionIntent, Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
    }

    /**
     * 搜索USB设备
     *
     * @return
     */
    public boolean searchUsbDevice() {
        // The scan runs on the pool. The boolean returned below is the flag at the time the task
        // is queued, not the scan's result.
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                //这里可以自己进行device的过滤
                Collection<UsbDevice> usbDevices = mUsbManager.getDeviceList().values();
                if (!usbDevices.isEmpty()) {
                    for (UsbDevice device : usbDevices) {
                        if (device == null) {
                            continue;
                        }
                        int iVendorID = device.getVendorId();
                        int iProductID = device.getProductId();
                        //如果用户没有配置指定设备, 就连接所有设备
                        if (-1 == vendorID || -1 == productID || (vendorID == iVendorID && productID == iProductID)) {
                            if (mUsbManager.hasPermission(device)) {  //有权限就(初始化设备的类和通道)
                                Log.i(TAG, "...设备有权限 开始连接...");
                                // connectDevice returns at once after a success, so when several
                                // devices match, only the first one that connects is kept.
                                connectDevice(device);
                            } else {//没有权限询问用户是否授予权限
                                // The user's answer comes back as the USB_PERMISSION broadcast,
                                // which usbReceiver passes to verify.
                                mUsbManager.requestPermission(device, mPrtPermissionIntent);
                            }
                        }
                    }
                } else {
                    Log.i(TAG, "...没有USB设备...");
                }
            }
        });
        return isConnect;
    }

    /**
     * USB广播
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            if (USB_PERMISSION.equals(action)) {// 接收到自定义广播
                // A missing extra reads as false, so a reply without it counts as denied.
                boolean isDenied = !intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                if (isDenied) {// 权限不足
                    if (null != usbConnectListener) {
                        usbConnectListener.connectState(CONNECT_PERMISSION_FAIL);
                    }
                } else {//允许权限申请 执行连接
                    verify(intent);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {// USB热插拔广播 设备插入时
                if (null != usbConnectListener) {
                    usbConnectListener.connectState(CONNECT_ATTACHED);
                }
                // verify connects only if the intent carries EXTRA_PERMISSION_GRANTED as true;
                // otherwise it falls back to a full scan, which checks permission per device.
                verify(intent);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {// USB热插拔广播 设备拔出时
                // Any detach broadcast closes the current connection; the intent's device is not
                // checked.
                close();
            } else if (UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(action)) {// 接受到ACTION_USB_ACCESSORY_ATTACHED
                // 广播,即外挂的USB设备接入
            }
        }
    };

    private void verify(final Intent intent) {
        // Locks the same monitor as the synchronized connectDevice, so a verify and a connect
        // cannot interleave.
        synchronized (this) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) { //允许权限申请
                if (device != null) {
                    //初始化USB
                    connectDevice(device);
                } else {
                    Log.i(TAG, "...USB外设意外消失...");
                }
            } else {
                Log.i(TAG, "usb permission granted fail.");
                // Falls back to a rescan, which either connects devices that already have
                // permission or asks again.
                searchUsbDevice();
            }
        }
    }

    /**
     * USB连接 初始化通信通道和类 (管理设备)
     */
    public synchronized void connectDevice(UsbDevice usbDevice) {
        if (isConnect) return;
        Log.i(TAG, "...开始连接...   ProductId == " + usbDevice.getProductId() + " VendorId == " + usbDevice.getVendorId());
        // openDevice gives null when the app has no permission for the device; then nothing else
        // happens and no state is reported.
        UsbDeviceConnection usbDeviceConnection = mUsbManager.openDevice(usbDevice);
        if (null != usbDeviceConnection) {//如果为空则为该设备没权限
            for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
                mUsbInterface = usbDevice.getInterface(i);
                // With force set to true, a kernel driver bound to the interface is detached so
                // the interface can be claimed.
                if (usbDeviceConnection.claimInterface(mUsbInterface, true)) {
                    // Every claimed interface with two or more endpoints is searched, so endpoints
                    // from a later interface replace those from an earlier one.
                    mUsbDeviceConnection = usbDeviceConnection;//打开设备
                    int pipCont = mUsbInterface.getEndpointCount();//获取接口的节点数(这里节点一般有2个)
                    if (pipCont >= 2) {
                        for (int j = 0; j < pipCont; j++) {//获取节点
                            UsbEndpoint ep = mUsbInterface.getEndpoint(j);
                            Log.e(TAG, "Type: " + ep.getType());
                            // Only interrupt endpoints are kept; bulk and control endpoints are
                            // ignored.
                            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {//如果节点是中断传输
                                if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {//out方法
                                    mUsbEndpointOut = ep;
                                } else if (ep.getDirection() == UsbConstants.USB_DIR_IN) {//in方法
                                    mUsbEndpointIn = ep;
                                }
                            }
                        }
                    }
                }
            }
            // A connection counts only with both directions; a device with only an IN endpoint is
            // released and reported as CONNECT_FAIL.
            if (mUsbEndpointOut != null && null != mUsbEndpointIn) {
                Log.i(TAG, "connected success");
                isConnect = true;
                if (null != usbConnectListener) {
                    usbConnectListener.connectState(CONNECT_COMPLETED);
                }
                // Started after isConnect is true, because the receive loop exits as soon as it
                // reads false.
                receivedHidNewData();//读取数据
            }else {
                // On failure every interface is released, whether or not it was claimed, before
                // the connection is closed.
                for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
                    usbDeviceConnection.releaseInterface(usbDevice.getInterface(i));
                }
                usbDeviceConnection.close();
                mUsbDeviceConnection = null;
                if (null != usbConnectListener) {
                    usbConnectListener.connectState(CONNECT_FAIL);
                }
            }
        }
    }

    /**
     * 关闭USB连接，释放资源
     */
    public void close() {
        // Cleared before taking the lock so the receive loop stops after its current transfer
        // instead of starting another.
        isConnect = false;
        mConnectionLock.writeLock().lock();
        try {
            if (mUsbDeviceConnection != null) {
                mUsbDeviceConnection.releaseInterface(mUsbInterface);
                mUsbDeviceConnection.close();
            }
            mUsbDeviceConnection = null;
            mUsbEndpointOut = null;
            mUsbEndpointIn = null;
        } finally {
            mConnectionLock.writeLock().unlock();
        }
        if (null != usbConnectListener) {
            usbConnectListener.connectState(CONNECT_DETACHED);
        }
        // 清除handler中所有待处理的Message对象
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * 数据通信
     *
     * @param req
     * @param listener
     */
    public void communication(BaseReq<? extends BaseRsp> req, OnMessageListener listener) {
        // A null request is reported at once as status -1, and nothing is sent.
        if (null == req) {
            if (null != listener) {
                listener.messageStatus(-1);
            }
            return;
        }
        // Only the latest request and listener are kept, so replies are matched against whichever
        // request was set last.
        this.callback = listener;
        currentReq = req;
        writeMessage(req.getUsbData());
    }

    /**
     * OTA升级通信使用
     */
    public void communicationOta(BaseReq<? extends BaseRsp> req, OnMessageListener listener) {
        if (null == req) {
            if (null != listener) {
                listener.messageStatus(-1);
            }
            return;
        }
        // Reports -2 while isLoading is set, and leaves the current request and listener
        // unchanged.
        if (isLoading) {
            if (null != listener) {
                listener.messageStatus(-2);
            }
            return;
        }
        this.callback = listener;
        currentReq = req;
        // The OTA payload goes out as one transfer without chunking.
        writeNote(req.getUsbOTAData());
    }

    /**
     * 命令下发
     *
     * @param arr
     */
    public void writeMessage(byte[] arr) {
        // Each message gets its own chunk list, so a later message does not disturb the chunks
        // of an earlier one still being sent.
        List<byte[]> limits = new ArrayList<>();
        //开始分包
        int start = 0;
        int lenght = arr.length;
        while (lenght > 0) {
            // Splits the data into chunks of at most 20 bytes: 45 bytes become 20, 20 and 5. An
            // empty array gives no chunks, and sendLimit returns without sending.
            int maxSend = Math.min(lenght, 20);
            lenght -= maxSend;
            byte[] outMax = new byte[maxSend];
            System.arraycopy(arr, start, outMax, 0, outMax.length);
            limits.add(outMax);
            //第二次开始数据
            start = start + outMax.length;
        }
        //发送第一条数据
        sendLimit(limits, 0);
    }

    /**
     * 第一条命令下发成功 下发第二条命令
     *
     * @param index
     */
    private void sendLimit(List<byte[]> limits, int index) {
        // The chain ends here after the last chunk. Each next chunk is queued only from the
        // previous chunk's success callback, so a failed transfer stops the rest of the message.
        if (limits.size() <= index) return;
        byte[] tempByte = limits.get(index);
        writeNote(tempByte, () -> sendLimit(limits, index + 1));
    }

    /**
     * OTA 升级
     *
     * @param bytes
     * @param listener
     */
    public void writeOtaUpgrade(byte[] bytes, OnMessageListener listener) {
        // Makes currentReq a SetDataSendReq, so loadData reports the upgrade rate through
        // otaCallback.
        currentReq = ReqFactory.getInstance().newSetDataSendReq();
        this.callback = listener;
        writeUpgrade(bytes, 20);
    }

    /**
     * Shared across calls: each writeUpgrade clears it and refills it, and limitUpgrade reads from
     * it by index.
     */
    private final List<byte[]> upgradeLimits = new ArrayList<>();

    /**
     * OTA升级分包发送
     *
     * @param bytes
     */
    public void writeUpgrade(byte[] bytes, int length) {
        //开始分包
        int start = 0;
        int lenght = bytes.length;
        upgradeLimits.clear();
        while (lenght > 0) {
            // Chunk size comes from the caller; writeOtaUpgrade passes 20, so 45 bytes become 20,
            // 20 and 5.
            int maxSend = Math.min(lenght, length);
            lenght -= maxSend;
            byte[] outMax = new byte[maxSend];
            System.arraycopy(bytes, start, outMax, 0, outMax.length);
            upgradeLimits.add(outMax);
            //第二次开始数据
            start = start + outMax.length;
        }
        //开始发送数据
        limitUpgrade(0);
    }

    private void limitUpgrade(int index) {
        if (upgradeLimits.size() <= index) return;
        byte[] tempByte = upgradeLimits.get(index);
        // As with sendLimit, the next chunk is sent only after this one transfers at least one
        // byte.
        writeNote(tempByte, () -> limitUpgrade(index + 1));
    }

    /**
     * 单号命令下发
     *
     * @param value
     * @param callBack
     */
    public void writeNote(byte[] value, MessageCallBack callBack) {
        sendHidData(value, callBack);
    }

    /**
     * 单号命令下发
     *
     * @param value
     */
    public void writeNote(byte[] value) {
        sendHidData(value, null);
    }

    /**
     * 发送数据
     *
     * @param contentBytes
     * @param callBack
     */
    public boolean sendHidData(byte[] contentBytes, MessageCallBack callBack) {
        // A one-element array, because the anonymous Runnable cannot assign to a local variable.
        boolean[] isSendSuccess = {false};
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                mConnectionLock.readLock().lock();
                try {
                    // With no connection or OUT endpoint the data is dropped and the callback is
                    // never called, so a chunk chain stops.
                    if (mUsbDeviceConnection != null && mUsbEndpointOut != null) {
                        // Waits up to 2000 ms. bulkTransfer returns the byte count, or a negative
                        // value on error or timeout.
                        int iCount = mUsbDeviceConnection.bulkTransfer(mUsbEndpointOut, contentBytes, contentBytes.length, 2000);
                        if (iCount > 0) {
                            if (null != callBack) {
                                // Runs on the pool thread while the read lock is held, so the next
                                // chunk is queued from here.
                                callBack.complete();
                            }
                            //发送成功
                            Log.i(TAG, "发 ==> ◇: " + Utils.bytesToHexString(contentBytes) + "\r\n");
                            isSendSuccess[0] = true;
                        } else {
                            Log.i(TAG, "...数据发送失败...");
                        }
                    }
                } finally {
                    mConnectionLock.readLock().unlock();
                }
            }
        });
        return isSendSuccess[0];
    }

    /**
     * 原始BaseReq
     * OTA BaseReq
     */
    private BaseReq<? extends BaseRsp> currentReq = null;
    /**
     * 设备OTA 状态
     */
    private boolean isLoading = false;

    /**
     * 数据读取接收缓冲区
     */
    public void loadData(byte[] args) {
        // Empty packets, such as a zero length byte from the receive loop, are ignored.
        if (args.length == 0) {
            return;
        }
        //解析数据
        if (showAllLog) {
            Log.i(TAG, "通信数据：" + Utils.hexToString(args));
        } else {
            String receiver = Utils.hexToString(args);
            // Unless showAllLog is set, packets whose hex text starts with 0E74 are left out of
            // the log.
            if (!receiver.startsWith("0E74")) {
                Log.i(TAG, "通信数据：" + Utils.hexToString(args));
            }
        }
        //开启进入模式回调
        if (mode_message(args)) return;
        //开启主动回调
        if (special_message(args)) {
            return;
        }
        //开启命令模式回调
        if (null == currentReq) {
            return;
        }
        // true means the request took the packet as its reply; otherwise its result code is sent
        // to the listener below.
        boolean parser = currentReq.setResponse(args);
        if (parser) {
            return;//数据回调成功
        }
        int result = currentReq.getResult();
        // During OTA, each packet the request does not take as a reply also reports the progress
        // count.
        if (null != otaCallback && currentReq instanceof SetDataSendReq) {
            int rata = ((SetDataSendReq) currentReq).getCount();
            otaCallback.upgradeRate(rata);
        }
        // 数据获取异常
        if (null != callback) {
            // 返回错误码
            callback.messageStatus(result);
        }
    }

    /**
     * 创建数据接收通道
     */
    public void receivedHidNewData() {
        // Ties the loop to this connection: it ends once close nulls the field or a new connection
        // replaces it.
        final UsbDeviceConnection connection = mUsbDeviceConnection;
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                while (isConnect && connection == mUsbDeviceConnection) {
                    mConnectionLock.readLock().lock();
                    try {
                        // Checked again under the lock, because close may have run between the
                        // loop check and taking the lock.
                        if (mUsbDeviceConnection != null && mUsbDeviceConnection == connection && mUsbEndpointIn != null && isConnect) {
                            byte[] jsonStr = new byte[1024];
                            // Reads up to 64 bytes into a 1024-byte buffer and waits up to 1000
                            // ms. A timeout returns a negative count, and the loop simply polls
                            // again.
                            int iCount = mUsbDeviceConnection.bulkTransfer(mUsbEndpointIn, jsonStr, 64, 1000);
                            if (iCount > 0) {
                                // Byte 1 gives the length, capped at the bytes received minus one.
                                // With 64 bytes read and byte 1 equal to 10, bytes 1 to 10 are
                                // copied, so actual[0] is the length byte itself.
                                int length = Math.min((int)(jsonStr[1] & 0xff), iCount - 1);
                                byte[] actual = new byte[length];
                                System.arraycopy(jsonStr, 1, actual, 0, length);
                                //得到了数据 返回给 loadData 解析数据
                                //如果需要自定义数据返回协议，可以用这个方法。逻辑实现都在loadData
                                Message message = Message.obtain();
                                message.what = 0;
                                message.obj = actual;
                                // Posting to the main looper makes loadData and every listener run
                                // on the main thread, one packet at a time in arrival order.
                                handler.sendMessage(message);
                            }
                        }
                    } finally {
                        mConnectionLock.readLock().unlock();
                    }
                }
            }
        });
    }

    /**
     * 创建handler 解析数据
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    byte[] obj = (byte[]) msg.obj;
                    loadData(obj);
                    break;
            }
        }
    };

    /**
     * 被动消息回调
     */
    private boolean special_message(byte[] bytes) {
        BleModeEvent.initData();
        if (bytes.length < 3) return false;
        // The type is byte 1. The key is byte 2 only when a current request has sub-commands and
        // the type is not 0x07; otherwise 0. So type 0x07 always looks up key 0.
        final int type = (int) (0xFF & bytes[1]);
        final int key = null == currentReq || !currentReq.isContainSub() || type == 0X07 ? 0 : (int) (0xFF & bytes[2]);
        EscalationRsp modeRsp = BleModeEvent.getModeInfo(type, key);
        // null means no event is known for this type and key, so loadData passes the packet on to
        // the current request.
        if (null == modeRsp) return false;
        modeRsp.setData(bytes);
        // 这里是回调按键消息 设置都在这里
        if (null != escalationListener) {
            escalationListener.message(modeRsp);
        }
        return true;
    }

    /**
     * 特殊消息回调(一进入设备的设置消息)
     */
    private boolean mode_message(byte[] bytes) {
        BleSpecialEvent.initData();
        if (bytes.length < 3) return false;
        // Looked up by bytes 1 and 2 without any request context, unlike special_message.
        EscalationRsp modeRsp = BleSpecialEvent.getModeInfo((int) (0xFF & bytes[1]), (int) (0xFF & bytes[2]));
        if (null == modeRsp) return false;
        modeRsp.setData(bytes);
        if (null != specialListener) {
            specialListener.receive(modeRsp);
        }
        return true;
    }

    /**
     * 取消广播监听、回调监听等
     */
    public void disconnect() {
        // Needs the receiver registered by init; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        mContext.unregisterReceiver(usbReceiver);
        close();
        if(null != mThreadPool){
            // shutdown lets queued tasks finish; the receive loop ends because close has already
            // cleared isConnect.
            mThreadPool.shutdown();
        }
    }
}
