/*
 * Browses device folders in a list and runs select-all, delete, copy/paste and send-to-computer
 * actions on the checked entries. The list and the folder state live in the FileMgr instance:
 * navigation saves the folder being left on file_dir_back, writes FileMgr.recent_file_dir, then a
 * worker thread starts FileMgr's update and waits until its updating flag reads false. The worker
 * threads here leave views alone and post numbered messages to the handler, which shows or closes
 * the loading and progress dialogs and refreshes the adapter and the breadcrumb bar. Copy and
 * delete loops poll shutDownFlag, which the progress dialog's stop button sets. Sending fills
 * StreamFileHandler's outgoing queue in a fixed order.
 */
package com.brirovel.screen.Views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brirovel.screen.AppServer.ClipboardSyncHandler;
import com.brirovel.screen.AppServer.StreamFileHandler;
import com.brirovel.screen.AppServer.Thrift.FileTransferOptionToComputer;
import com.brirovel.screen.AppServer.ThriftServer;
import com.brirovel.screen.FileManager.AutoInstall;
import com.brirovel.screen.FileManager.FileInfo;
import com.brirovel.screen.FileManager.FileMgr;
import com.brirovel.screen.FileManager.FileUtils;
import com.brirovel.screen.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileManagerActivity extends BaseActivity {
    //定义一些消息的数字
    public static int REFRESH_LISTVIEW = 1;
    /**
     * Unlike REFRESH_LISTVIEW, which rebinds the adapter through create_cards, this code keeps the
     * bound adapter and only notifies it through update_cards; both codes also close the loading
     * dialog and rebuild the breadcrumb bar.
     */
    public static int REFRESH_LISTVIEW_DATA = 2;
    public static int START_LOADING_SHADOW = 3;
    public static int SLIDE_NAVIGATION_BAR_TO_RIGHT = 4;
    public static int START_DOWNLOAD_PROGRESS = 5;
    public static int REFRESH_DOWNLOAD_PROGRESS = 6;
    public static int CLOSE_DOWNLOAD_PROGRESS = 7;
    public static int SHOW_TIP_MESSAGE = 8;
    public static int START_COPY_PROGRESS_DIALOG = 9;
    public static int REFRESH_COPY_PROGRESS_DIALOG = 10;
    public static int CLOSE_COPY_PROGRESS_DIALOG = 11;
    public static int SET_COPY_PROGRESS_DIALOG_MESSAGE = 12;
    public static int SET_COPY_PROGRESS_DETAIL_MESSAGE = 13;
    public static int START_DELETE_PROGRESS_DIALOG = 14;


    //定义handler，用于显示数据、显示正在加载等操作
    private Handler handler = new Handler(){
        // The handler is built during field initialisation with the no-argument Handler
        // constructor, so it binds to the looper of the thread constructing the activity, the main
        // thread. Every branch below therefore runs on the UI thread, and posting here is how the
        // worker threads in this class reach any view.
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == FileManagerActivity.REFRESH_LISTVIEW){
                mloadingdialog.cancel();
                create_cards();
                set_dir_navigation();
            }
            else if(msg.what == FileManagerActivity.REFRESH_LISTVIEW_DATA){
                mloadingdialog.cancel();
                update_cards();
                set_dir_navigation();
            }
            else if(msg.what == FileManagerActivity.START_LOADING_SHADOW){
                mloadingdialog.show();
            }
            else if(msg.what == FileManagerActivity.SLIDE_NAVIGATION_BAR_TO_RIGHT){
                dir_navi_scroll_view.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
            }
            else if(msg.what == FileManagerActivity.START_DOWNLOAD_PROGRESS){
                mdownloadingdialog.initDownloadProgressDialog();
                mdownloadingdialog.setProgress(0);
                mdownloadingdialog.show();
            }
            else if(msg.what == FileManagerActivity.CLOSE_DOWNLOAD_PROGRESS){
                mdownloadingdialog.cancel();
            }
            else if(msg.what == FileManagerActivity.REFRESH_DOWNLOAD_PROGRESS){
                // The zero check avoids dividing by zero; the percent is sent bytes times 100 over
                // total bytes, e.g. 512 of 2048 gives 25. The range test drops any result outside
                // 0 to 100, so the bar only ever receives a valid percentage.
                if(StreamFileHandler.totalDataSize != 0) {
                    int percent = (int) (StreamFileHandler.sendDataSize * 100 / StreamFileHandler.totalDataSize);
                    if (percent <= 100 && percent >= 0) {
                        mdownloadingdialog.setProgress(percent);
                    }
                }
            }
            else if(msg.what == FileManagerActivity.SHOW_TIP_MESSAGE){
                if(msg.obj != ""){
                    // msg.obj is cast to String here; ShowMsgInThread is the sender in this class
                    // that fills it.
                    ShowMsg((String)msg.obj, mcontext);
                }
            }
            else if(msg.what == FileManagerActivity.START_COPY_PROGRESS_DIALOG){
                mCopyProgressDialog.initCopyProgressDialog();
                mCopyProgressDialog.show();
            }
            else if(msg.what == FileManagerActivity.CLOSE_COPY_PROGRESS_DIALOG){
                mCopyProgressDialog.cancel();
            }
            else if(msg.what == FileManagerActivity.REFRESH_COPY_PROGRESS_DIALOG){
                // This branch expects an Integer in msg.obj, which is unboxed and applied only
                // when it lies between 0 and 100.
                int percent = (int)msg.obj;
                if (percent <= 100 && percent >= 0) {
                    mCopyProgressDialog.setProgress(percent);
                }
            }
            else if(msg.what == FileManagerActivity.SET_COPY_PROGRESS_DIALOG_MESSAGE){
                mCopyProgressDialog.setMessage((String)msg.obj);
            }
            else if(msg.what == FileManagerActivity.SET_COPY_PROGRESS_DETAIL_MESSAGE){
                mCopyProgressDialog.setDetailTipMessage((String)msg.obj);
            }
            else if(msg.what == FileManagerActivity.START_DELETE_PROGRESS_DIALOG){
                // Delete reuses the copy dialog instance; initDeleteProgressDialog swaps its
                // labels and rebinds its stop button to shutDownFlag before it is shown.
                mCopyProgressDialog.initDeleteProgressDialog();
                mCopyProgressDialog.show();
            }
        }
    };

    //用于线程的通信的变量
    FileMgr File_Mgr;
    /**
     * shutDownFlag is reset to false when a delete or paste starts and set to true by the progress
     * dialog's stop button. The paste loops, deletefile and GetFileinfoList check it between
     * items, so a stop takes effect at the next entry and work already done stays done.
     */
    boolean shutDownFlag;

    //用于更新列表的事件处理的变量
    private MyAdapter mlistviewAdapter;

    //用于记录页面逐级目录的list的变量
    LinearLayout dir_navi;
    /**
     * dir_navi holds one clickable crumb per entry of File_Mgr.fileInfo_dir_navi_list; after each
     * rebuild the scroll view is jumped to its right end so the deepest folder stays in view.
     */
    HorizontalScrollView dir_navi_scroll_view;

    Context mcontext;

    //用于加载、下载、复制等的弹框
    LoadingDialog mloadingdialog;
    DownloadingDialog mdownloadingdialog;
    /**
     * A second DownloadingDialog instance, shared by paste and delete; each job reconfigures it
     * through initCopyProgressDialog or initDeleteProgressDialog before showing it.
     */
    DownloadingDialog mCopyProgressDialog;

    //用于放置活动中使用的部件
    private ListView lv_Received;
    private ImageView back_up_btn;
    private Toolbar mToolbar;

    //用于复制文件的变量
    private List<FileInfo> copyFileList;

    //剪切板操作相关的
    private ClipboardManager mclipboardManager;

    //用于多线程操作
    private static Executor MAIN_EXECUTOR = Executors.newFixedThreadPool(5);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_manager);

        // init finds the views and wires the listeners, while the dialogs are only created in
        // onResume; listeners that use mloadingdialog rely on onResume having run before the user
        // can tap anything.
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();

        //判断是否需要创建弹框用于加载等待
        if (mloadingdialog == null) {
            mloadingdialog = new LoadingDialog(this);
        }
        //判断是否需要创建弹框用于显示正在下载
        if (mdownloadingdialog == null) {
            mdownloadingdialog = new DownloadingDialog(this);
        }
        //判断是否需要创建弹框用于显示正在复制
        if (mCopyProgressDialog == null) {
            mCopyProgressDialog = new DownloadingDialog(this);
            mCopyProgressDialog.setMessage("复制准备中...");
            mCopyProgressDialog.setShutDownMessage("停止复制");
        }

        //下面就开始进行文件的加载等操作，加载期间显示等待
        mloadingdialog.setMessage("正在加载...").show();

        //开启新的线程进行文件更新或者等待
        Thread listen_update = new Thread(){
            @Override
            public void run() {
                // An update is started only if none is running, then the thread waits in either
                // case until File_Mgr.updating reads false, so the list is reloaded on every
                // resume even when another thread began the update.
                if (!File_Mgr.updating){
                    File_Mgr.updatefileManagerlist();
                }
                while (File_Mgr.updating){}
                Message message = Message.obtain();
                message.what = FileManagerActivity.REFRESH_LISTVIEW;
                // Posting REFRESH_LISTVIEW moves the adapter rebind, dialog close and breadcrumb
                // rebuild onto the main thread.
                handler.sendMessage(message);
            }
        };
        listen_update.start();

        //初始化消息处理器
        StreamFileHandler.InitStreamFileHandler(mcontext, handler);
    }

    @Override
    protected void onPause() {
        super.onPause();

        StreamFileHandler.UnitStreamFileHandler();
    }

    /**
     *  初始化界面和各项功能
     */
    private void init() {
        // Order matters: initVariable sets File_Mgr, mcontext, copyFileList and the adapter that
        // the listeners wired next capture, and initDirNaviList sets dir_navi_scroll_view, which
        // the SLIDE_NAVIGATION_BAR_TO_RIGHT branch uses once the first refresh arrives.
        initVariable();
        initToolbar();
        initDirSuperLink();
        initBottomList();
        tryInitThriftServer();
        tryGetAuthority();
        initDirNaviList();
    }

    /**
     * 类成员变量初始化
     */
    private void initVariable(){
        // FileMgr.getInstance supplies the object whose fileinfo_list, file_dir_back and updating
        // flag the adapter and all worker threads here read and write.
        File_Mgr = FileMgr.getInstance(this);
        shutDownFlag = false;
        mcontext = this;
        copyFileList = new ArrayList<>();

        //适配List
        if (mlistviewAdapter == null) {
            // The adapter is created once and reads File_Mgr.fileinfo_list directly in getCount
            // and getView, so there is no separate copy of the list to keep in sync.
            mlistviewAdapter = new MyAdapter(this);
        }

        //用于放置当前路径的按钮列表
        dir_navi = (LinearLayout) this.findViewById(R.id.direction_linearlayout);
        //文件列表的listview
        lv_Received = (ListView) this.findViewById(R.id.lv_file_list);
    }

    /**
     * 定义按钮超级链接
     */
    private void initDirSuperLink(){
        //获取图像按钮
        TextView textDCIM = (TextView)this.findViewById(R.id.super_link_DCIM);
        textDCIM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //跳转到图像按钮的路径
                PushDirBack();
                // PushDirBack has already saved the folder being left; the shortcut then
                // overwrites the current folder with a fixed path, which RefreshFileListThread
                // loads.
                FileMgr.recent_file_dir = "/sdcard/DCIM";

                //开启跳转页面
                mloadingdialog.setMessage("正在加载...").show();
                //开启新的线程进行文件更新或者等待
                Thread listen_update = new RefreshFileListThread();
                // RefreshFileListThread ends by posting REFRESH_LISTVIEW, which closes the loading
                // dialog shown just above.
                listen_update.start();
            }
        });

        //获取下载按钮
        TextView textDownload = (TextView)this.findViewById(R.id.super_link_Download);
        textDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //跳转到下载目录
                PushDirBack();
                FileMgr.recent_file_dir = "/sdcard/Download";

                //开启跳转页面
                mloadingdialog.setMessage("正在加载...").show();
                //开启新的线程进行文件更新或者等待
                Thread listen_update = new RefreshFileListThread();
                listen_update.start();
            }
        });

        //获取所有图片的位置
        TextView textPicture = (TextView)this.findViewById(R.id.super_link_Picture);
        textPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //跳转到图片目录
                PushDirBack();
                FileMgr.recent_file_dir = "/sdcard/Pictures";

                //开启跳转页面
                mloadingdialog.setMessage("正在加载...").show();
                //开启新的线程进行文件更新或者等待
                Thread listen_update = new RefreshFileListThread();
                listen_update.start();
            }
        });
    }

    /**
     * 初始化文件列表下面的按钮，添加按钮的功能
     */
    private void initBottomList() {
        initChooseAllButton();
        initSendSelectedFileButton();
        initDeleteSelectedFileButton();
        initCopySelectedFileButton();
        initPasteSelectedFileButton();
    }

    /**
     * 初始化剪切板并尝试启动 Thrift 服务
     */
    private void tryInitThriftServer(){
        /**
         * 初始化剪切板的功能
         */
        mclipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

        /**
         * 尝试启动一个 Thrift 服务
         */
        if(!ThriftServer.ThriftServerIsRunning) {
            // The running flag is set on the calling thread before the server thread starts, so a
            // later onCreate in the same process sees it and does not start a second server;
            // nothing here clears it.
            ThriftServer.ThriftServerIsRunning = true;
            Thread init_thrift_service_thread = new Thread() {
                @Override
                public void run() {
                    try {
                        ThriftServer thriftServer = new ThriftServer();
                        thriftServer.serve();

                        // The clipboard handler is initialised only after serve returns without
                        // throwing; an exception from the server skips it and is only printed.
                        ClipboardSyncHandler.InitClipboardHandler(mclipboardManager);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            init_thrift_service_thread.start();
        }
    }

    /**
     * 尝试获取本地文件读访问权限
     */
    private void tryGetAuthority(){
        //获取本地内存的读取权限
        if(ContextCompat.checkSelfPermission(getContext(), (android.Manifest.permission.READ_EXTERNAL_STORAGE))
                != PackageManager.PERMISSION_GRANTED){
            // Read access is requested only when not already granted; 200 is the request code
            // handed back with the result. Loading the list does not wait for the user's answer.
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                    200);
        }
    }

    /**
     * 初始化子目录展示列表
     */
    private void initDirNaviList(){
        //获取列表的滚动条
        dir_navi_scroll_view = (HorizontalScrollView)this.findViewById(R.id.Dir_Navi_Scroll_View);

        /**
         * 获取返回上一级按钮,用于实现点击之后返回上一级目录的功能，主要功能是更新List
         */
        back_up_btn = (ImageView) this.findViewById(R.id.back_up_btn);
        // The back arrow chooses the previous folder and reloads on a worker thread, showing the
        // loading dialog first through the handler.
        back_up_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /**
                 * 显示正在加载按钮
                 */
                Message message = Message.obtain();
                message.what = FileManagerActivity.START_LOADING_SHADOW;
                handler.sendMessage(message);

                //开始更新页面
                Thread listen_update = new Thread(){
                    public void run(){
                        /**
                         * 更新文件夹的信息为上一级文件夹
                         */
                        String new_dir = "";
                        // Pops at most twice because the top entry can equal the folder on screen:
                        // tapping the same shortcut twice saves that folder on top of the previous
                        // one. E.g. stack top /sdcard/DCIM over /sdcard with current /sdcard/DCIM:
                        // the first pop matches and is dropped, the second yields /sdcard. An
                        // empty stack sends the user to the root "/".
                        for(int check_num = 0; check_num < 2; check_num ++){
                            if(File_Mgr.file_dir_back.isEmpty()) {
                                new_dir = "/";
                                break;
                            }
                            else{
                                new_dir = File_Mgr.file_dir_back.pop();
                                if (!new_dir.equals(FileMgr.recent_file_dir)){
                                    break;
                                }
                            }
                        }
                        // The chosen folder becomes current before the refresh;
                        // RefreshFileListInThread blocks this worker until the update ends and
                        // then posts REFRESH_LISTVIEW_DATA.
                        FileMgr.recent_file_dir = new_dir;
                        //快速更新列表信息
                        RefreshFileListInThread();
                    }
                };
                listen_update.start();
            }
        });
    }

    /**
     * 选择所有的文件项目
     */
    private void initChooseAllButton(){
        Button ChooseAll = (Button) this.findViewById(R.id.filemgr_file_choose_all);
        ChooseAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(File_Mgr.fileinfo_list != null) {
                    // Select-all toggles: if any entry has state 0 every entry is set to 1,
                    // otherwise every entry is set to 0. E.g. [1,0,1] becomes [1,1,1] and [1,1]
                    // becomes [0,0]; entries with any other state are overwritten too, and an
                    // empty list changes nothing.
                    int changeCheckState = 0;

                    //设置属性
                    for(FileInfo fileInfo : File_Mgr.fileinfo_list){
                        if(fileInfo.fileCheckBoxState == 0){
                            changeCheckState = 1;
                            break;
                        }
                    }
                    for(FileInfo fileInfo : File_Mgr.fileinfo_list){
                        fileInfo.fileCheckBoxState = changeCheckState;
                    }

                    //刷新画面
                    Message message = Message.obtain();
                    // REFRESH_LISTVIEW rebinds the adapter so the visible checkboxes pick up the
                    // new states.
                    message.what = REFRESH_LISTVIEW;
                    handler.sendMessage(message);
                }
            }
        });
    }

    /**
     * 发送选中项目到电脑
     */
    private void initSendSelectedFileButton(){
        Button sendAll = (Button) this.findViewById(R.id.filemgr_file_download);
        sendAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (File_Mgr.fileinfo_list != null) {
                    /**
                     * 清空缓存消息队列
                     */
                    if (!StreamFileHandler.messageQueueToComputer.isEmpty()){
                        // Leftovers from an earlier send are dropped so this batch starts with its
                        // own start message.
                        StreamFileHandler.messageQueueToComputer.clear();
                    }

                    /**
                     * 处理选择到的文件以及文件夹
                     */
                    ArrayList<File> fileList = new ArrayList<>();
                    ArrayList<File> dirList = new ArrayList<>();
                    long dataSize = 0;
                    // Only entries with state 1 that are readable and still exist on disk are
                    // sent. Plain files add their own length, while folders are walked by
                    // GetFileList, which adds the folder and every readable item under it to the
                    // two lists and returns their byte total.
                    for (FileInfo fileInfo : File_Mgr.fileinfo_list) {
                        if (fileInfo.fileCheckBoxState == 1 && fileInfo.getCanRead()) {
                            String filePath = fileInfo.getFilePath();
                            File selectFile = new File(filePath);
                            if (selectFile.exists()) {
                                if (selectFile.isFile()) {
                                    fileList.add(selectFile);
                                    dataSize += selectFile.length();
                                }
                                else if (selectFile.isDirectory()){
                                    dataSize += GetFileList(selectFile, FileMgr.recent_file_dir, fileList, dirList);
                                }
                            }
                        }
                    }


                    String relativePath = "";
                    /**
                     * 发出扫描的基本命令
                     */
                    FileTransferOptionToComputer message = new FileTransferOptionToComputer(true, StreamFileHandler.START_DOWNLOAD_PROGRESS_ID, File_Mgr.recent_file_dir, relativePath, dataSize);
                    StreamFileHandler.messageQueueToComputer.add(message);
                    /**
                     * 添加全部文件夹
                     */
                    if (dirList != null){
                        for (File file : dirList){
                            // Each item is sent with its absolute path and its path relative to
                            // the current folder; e.g. /sdcard/DCIM/Camera under /sdcard/DCIM
                            // gives /Camera.
                            String relativeDirPath = getRelativePath(file.getPath(), FileMgr.recent_file_dir);
                            String path = file.getPath();
                            long length = file.length();
                            message = new FileTransferOptionToComputer(true, StreamFileHandler.MAKE_DIRECTION_ID, path, relativeDirPath, length);
                            StreamFileHandler.messageQueueToComputer.add(message);
                        }
                    }
                    /**
                     * 添加全部文件
                     */
                    if (fileList != null){
                        for (File file : fileList){
                            String relativeFilePath = getRelativePath(file.getPath(), File_Mgr.recent_file_dir);
                            String path = file.getPath();
                            long length = file.length();
                            message = new FileTransferOptionToComputer(true, StreamFileHandler.DOWNLOAD_NEW_FILE_ID, path, relativeFilePath, length);
                            StreamFileHandler.messageQueueToComputer.add(message);
                        }
                    }
                    /**
                     * 发出完成传输的信号
                     */
                    message = new FileTransferOptionToComputer(true, StreamFileHandler.DOWNLOAD_PROGRESS_FINISHED_ID, File_Mgr.recent_file_dir, relativePath, dataSize);
                    StreamFileHandler.messageQueueToComputer.add(message);
                    /**
                     * 设置消息队列数量，用于检测是否发生电脑端响应事件
                     */
                    StreamFileHandler.messageQueueCount = StreamFileHandler.messageQueueToComputer.size();

                    //初始化子线程，等待后检查电脑端是否取走了消息
                    Thread sendFileThread = new Thread(){
                        @Override
                        public void run() {
                            try {
                                /**
                                 * 暂停一秒钟
                                 */
                                sleep(1000);
                                // If the queue has not shrunk within one second, the whole batch
                                // is discarded and the user is told to install and open the
                                // desktop client; a queue that did shrink is left to drain.
                                if (StreamFileHandler.messageQueueCount <= StreamFileHandler.messageQueueToComputer.size()) {
                                    /**
                                     * 电脑端没有响应，直接清空消息队列，并弹出消息提示用户安装电脑客户端
                                     */
                                    if (!StreamFileHandler.messageQueueToComputer.isEmpty()) {
                                        StreamFileHandler.messageQueueToComputer.clear();
                                    }

                                    ShowMsgInThread("请安装Screen电脑端软件，并且打开文件传输功能");
                                }
                            }
                            catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    };
                    sendFileThread.start();
                }
            }
        });
    }

    /**
     * 删除选中的文件目录
     */
    private void initDeleteSelectedFileButton(){
        Button sendAll = (Button) this.findViewById(R.id.filemgr_file_delete);
        sendAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (File_Mgr.fileinfo_list != null) {
                    //重置终止标志
                    shutDownFlag = false;
                    Thread listen_update = new Thread(){
                        @Override
                        public void run() {
                            //打开删除进度框
                            Message message = Message.obtain();
                            message.what = FileManagerActivity.START_DELETE_PROGRESS_DIALOG;
                            handler.sendMessage(message);
                            message = Message.obtain();
                            message.what = FileManagerActivity.SET_COPY_PROGRESS_DETAIL_MESSAGE;
                            // A blank detail line replaces whatever the previous job left in the
                            // shared dialog.
                            message.obj = " ";
                            handler.sendMessage(message);

                            // The shared list is walked on this worker thread. The first checked
                            // entry that is missing or not writable ends the whole run with a tip
                            // and leaves later entries untouched; the stop button ends it at the
                            // next entry.
                            for(FileInfo fileInfo : File_Mgr.fileinfo_list){
                                if(shutDownFlag){
                                    break;
                                }
                                if(fileInfo.fileCheckBoxState != 1) {
                                    continue;
                                }

                                File delFile = new File(fileInfo.getFilePath());
                                if(!delFile.exists()){
                                    ShowMsgInThread(delFile.getPath() + " 不存在");
                                    break;
                                }
                                if(!delFile.canWrite()){
                                    ShowMsgInThread(delFile.getPath() + " 没有删除权限");
                                    break;
                                }

                                //进行删除操作
                                deletefile(delFile.getPath());
                            }

                            // The progress dialog is closed before the refresh, which shows the
                            // loading dialog in its place.
                            message = Message.obtain();
                            message.what = FileManagerActivity.CLOSE_COPY_PROGRESS_DIALOG;
                            handler.sendMessage(message);



                            // Called on this worker thread because it blocks until FileMgr
                            // finishes updating.
                            RefreshFileListInThread();
                        }
                    };
                    listen_update.start();
                }
            }
        });
    }

    /**
     * 复制文件到剪切板
     */
    private void initCopySelectedFileButton(){
        Button sendAll = (Button) this.findViewById(R.id.filemgr_file_copy);
        sendAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each copy replaces the previous clipboard list, even when the new selection
                // turns out empty or unreadable.
                copyFileList.clear();
                if (File_Mgr.fileinfo_list != null) {
                    boolean copySuccess = true;

                    //将第一个文件设置为根目录
                    FileInfo rootDirFileInfo = new FileInfo(FileMgr.recent_file_dir, 0);
                    // Entry 0 is a placeholder for the folder the selection came from: paste reads
                    // its path as the prefix to rewrite and loops over real entries from index 1,
                    // so a size below 2 means nothing was selected.
                    copyFileList.add(rootDirFileInfo);
                    for(FileInfo fileInfo : File_Mgr.fileinfo_list){
                        if(fileInfo.fileCheckBoxState != 1) {
                            continue;
                        }
                        if(!fileInfo.getCanRead()) {
                            // An unreadable checked item stops the copy with a dialog and no
                            // toast, but entries added before it remain in copyFileList and a
                            // later paste still uses them.
                            ShowMsg(fileInfo.getFilePath() + " 不可读，无法复制", mcontext);
                            copySuccess = false;
                            break;
                        }

                        copyFileList.add(fileInfo);
                    }

                    if(copySuccess) {
                        if(copyFileList.size() < 2){
                            Toast.makeText(mcontext, "请选择一个需要复制的文件", Toast.LENGTH_LONG).show();
                        }
                        else {
                            Toast.makeText(mcontext, "已成功复制", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });
    }

    /**
     * 粘贴文件列表中的选中文件
     */
    private void initPasteSelectedFileButton(){
        Button sendAll = (Button) this.findViewById(R.id.filemgr_file_peste);
        sendAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared here on the main thread before the paste worker starts, so a stop from
                // an earlier job does not carry over.
                shutDownFlag = false;
                Thread listen_update = new Thread(){
                    @Override
                    public void run() {
                        // Exits taken before the progress dialog opens need no close message;
                        // every later exit posts CLOSE_COPY_PROGRESS_DIALOG itself.
                        if(copyFileList != null) {
                            if(copyFileList.size() <= 1){
                                ShowMsgInThread("没有复制任何文件");
                                return;
                            }

                            //获取当前路径，判断当前目录是否可写，不可写则直接提示
                            String recentDirStr = FileMgr.recent_file_dir;
                            if (!recentDirStr.endsWith("/")){
                                // E.g. /sdcard/A becomes /sdcard/A/, so both the subfolder test
                                // and the prefix rewrite below work on whole folder names.
                                recentDirStr += "/";
                            }

                            File recentDir = new File(recentDirStr);
                            if(!recentDir.canWrite()){
                                ShowMsgInThread("当前目录没有写权限");
                                return;
                            }

                            //打开复制进度框
                            Message message = Message.obtain();
                            message.what = FileManagerActivity.START_COPY_PROGRESS_DIALOG;
                            handler.sendMessage(message);

                            //复制文件，首先获取所有的FileInfo，如果目标目录是原目录的子目录，则不复制
                            ArrayList<FileInfo> copyAllFileList = new ArrayList<>();
                            long dataSize = 0;
                            // The copy-time folder; every source path starts with it and is
                            // rewritten against the destination.
                            String rootDirPath = copyFileList.get(0).getFilePath();
                            // The first pass builds a flat list and a byte total. Entries of type
                            // 8 are expanded by GetFileinfoList into the folder itself followed by
                            // its contents, so copyAllFileList ends up in parent-before-child
                            // order; other entries are added as they are.
                            for(int pos = 1; pos < copyFileList.size(); pos++){
                                if (shutDownFlag){
                                    break;
                                }
                                FileInfo fileInfo = copyFileList.get(pos);

                                if(fileInfo.getCanRead()){
                                    // A source is refused when the destination, which now ends in
                                    // "/", starts with its path and "/", so pasting a folder into
                                    // itself or into one of its own subfolders is stopped before
                                    // anything is written.
                                    if(recentDirStr.startsWith(fileInfo.getFilePath() + "/")){
                                        ShowMsgInThread(fileInfo.getFilePath() + " 目标文件夹是原文件夹的子文件夹");
                                        //关闭掉复制的动画
                                        message = Message.obtain();
                                        message.what = FileManagerActivity.CLOSE_COPY_PROGRESS_DIALOG;
                                        handler.sendMessage(message);

                                        return;
                                    }else{
                                        if(fileInfo.getFileType() == 8){
                                            File dirFile = new File(fileInfo.getFilePath());
                                            dataSize += GetFileinfoList(dirFile, copyAllFileList);
                                        }else{
                                            dataSize += fileInfo.getSize();
                                            copyAllFileList.add(fileInfo);
                                        }
                                    }
                                }
                            }

                            //设置复制进度框的提示信息
                            message = Message.obtain();
                            message.what = FileManagerActivity.SET_COPY_PROGRESS_DIALOG_MESSAGE;
                            message.obj = "复制中...";
                            handler.sendMessage(message);

                            // The second pass follows copyAllFileList order, which is what lets
                            // single-level mkdir work: each folder's parent is either the
                            // destination folder or was handled earlier in the list.
                            if(copyAllFileList != null){
                                //创建文件夹或者复制文件
                                for (int pos = 0; pos < copyAllFileList.size(); pos ++){
                                    if (shutDownFlag){
                                        break;
                                    }
                                    FileInfo fileInfo = copyAllFileList.get(pos);
                                    if(fileInfo.getFileType() == 8){
                                        /**
                                         * 获取新的文件夹路径，如果已经存在则检查能否使用
                                         */
                                        String newFilePath = fileInfo.getFilePath().replaceFirst(Pattern.quote(rootDirPath), Matcher.quoteReplacement(recentDirStr));

                                        //创建新的文件夹
                                        File newDirFile = new File(newFilePath);
                                        // An existing folder of the same name is reused if it is
                                        // writable, so the copy merges into it; a plain file of
                                        // that name or a folder that is not writable stops the
                                        // whole paste.
                                        if(newDirFile.exists()){
                                            /**
                                             * 判断文件是否为文件夹类型，不是文件夹类型则无法进行操作
                                             */
                                            if(!newDirFile.isDirectory()){
                                                ShowMsgInThread(newDirFile.getPath() + " 存在与文件夹同名的文件");

                                                message = Message.obtain();
                                                message.what = FileManagerActivity.CLOSE_COPY_PROGRESS_DIALOG;
                                                handler.sendMessage(message);

                                                return;
                                            }
                                            else if(!newDirFile.canWrite()){
                                                ShowMsgInThread(newDirFile.getPath() + " 已经存在同名文件夹，但是该目录不可写");

                                                message = Message.obtain();
                                                message.what = FileManagerActivity.CLOSE_COPY_PROGRESS_DIALOG;
                                                handler.sendMessage(message);

                                                return;
                                            }
                                        }
                                        else{
                                            newDirFile.mkdir();
                                            message = Message.obtain();
                                            message.what = FileManagerActivity.SET_COPY_PROGRESS_DETAIL_MESSAGE;
                                            // Only newly created folders are reported on the
                                            // detail line; reused ones pass silently.
                                            message.obj = "复制 " + newDirFile.getPath();
                                            handler.sendMessage(message);
                                        }
                                    }
                                    else{
                                        /**
                                         * 创建新的文件复制
                                         */
                                        String newFilePath = fileInfo.getFilePath().replaceFirst(Pattern.quote(rootDirPath), Matcher.quoteReplacement(recentDirStr));

                                        message = Message.obtain();
                                        message.what = FileManagerActivity.SET_COPY_PROGRESS_DETAIL_MESSAGE;
                                        message.obj = "复制 " + fileInfo.getFilePath();
                                        handler.sendMessage(message);

                                        // Files go through File_Mgr.copyFile with the rewritten
                                        // destination; a stop request is only seen between files,
                                        // not during one.
                                        File_Mgr.copyFile(fileInfo.getFilePath(), newFilePath);
                                    }
                                }
                                //关闭掉复制的动画
                                message = Message.obtain();
                                message.what = FileManagerActivity.CLOSE_COPY_PROGRESS_DIALOG;
                                handler.sendMessage(message);

                                //重新刷新目录信息
                                RefreshFileListInThread();
                            }
                        }
                        else{
                            ShowMsgInThread("没有复制任何文件");
                        }
                    }
                };
                listen_update.start();
            }
        });
    }

    /**
     * 递归删除文件以及文件夹
     * @param dirpath 文件路径
     */
    public void deletefile(String dirpath){
        // Deletes depth-first: a folder's children are removed before the folder itself so it is
        // empty when its own delete runs. Runs on the delete worker, checks shutDownFlag before
        // each child and posts each removed path to the dialog's detail line.
        File dirfile = new File(dirpath);
        //判断文件是否存在，存在则循环删除文件，不存在则返回
        if(!dirfile.exists()){
            return;
        }
        //判断文件权限，有权限则删除，没有权限则直接返回
        if (!dirfile.canWrite()){
            return;
        }

        //如果是文件夹，则需要递归删除底下文件夹和文件
        if (dirfile.isDirectory()){
            File[] subfiles = dirfile.listFiles();
            // listFiles gives null when the folder cannot be listed; that folder is then left in
            // place and the recursion returns.
            if (subfiles == null){
                return;
            }
            for (File file1 : subfiles){
                if(shutDownFlag){
                    break;
                }
                deletefile(file1.getPath());
            }
        }

        // After a stop neither this entry nor its unvisited siblings are removed, and a folder
        // whose children were only partly removed stays on disk.
        if(!shutDownFlag) {
            /**
             * 删除文件夹或者文件
             */
            dirfile.delete();

            Message message = Message.obtain();
            message.what = FileManagerActivity.SET_COPY_PROGRESS_DETAIL_MESSAGE;
            message.obj = "删除" + dirfile.getPath();
            handler.sendMessage(message);
        }
    }

    /**
     * 呼出一个弹出提示框
     * */
    private void ShowMsg(String msg, Context context){
        //显示已经提示的信息框
        if(msg != ""){
            // Builds and shows an AlertDialog, so it must run on the main thread; worker threads
            // go through ShowMsgInThread instead.
            AlertDialog.Builder dlg = new AlertDialog.Builder(context);
            dlg.setTitle("温馨提示");
            dlg.setMessage(msg);
            dlg.setPositiveButton("确定", null);
            dlg.show();
        }
    }

    /**
     * 在子线程中通过handler弹出提示消息
     * */
    private void ShowMsgInThread(String messageString){
        // Routes the text to the SHOW_TIP_MESSAGE branch, which calls ShowMsg on the main thread.
        Message message = Message.obtain();
        message.what = FileManagerActivity.SHOW_TIP_MESSAGE;
        message.obj = messageString;
        handler.sendMessage(message);
    }

    /**
     * 在子线程中刷新文件列表
     * */
    public void RefreshFileListInThread(){
        /**
         * 开始更新页面
         */
        Message message = Message.obtain();
        // Meant for worker threads only: it waits in a loop until File_Mgr.updating reads false,
        // which would stall the UI if called on the main thread. The loading dialog is raised
        // first through the handler.
        message.what = FileManagerActivity.START_LOADING_SHADOW;
        handler.sendMessage(message);

        if (!File_Mgr.updating){
            File_Mgr.updatefileManagerlist();
        }
        while (File_Mgr.updating){}

        message = Message.obtain();
        // REFRESH_LISTVIEW_DATA keeps the bound adapter and notifies it, then closes the loading
        // dialog and rebuilds the breadcrumbs.
        message.what = FileManagerActivity.REFRESH_LISTVIEW_DATA;
        handler.sendMessage(message);
    }

    private void initToolbar() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle("File Manager");
        ((AppCompatActivity)mContext).setSupportActionBar(mToolbar);
        mToolbar.setNavigationIcon(R.drawable.toolbar_back);
        // The toolbar's navigation arrow behaves like the system back action.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * 获取文件夹下递归搜索文件夹和文件的功能
     * @param DirFile 目标文件夹
     * @param rootDirPath 根文件夹文件的相对路径
     * @param fileList 文件列表
     * @param dirList 文件夹列表
     * @return 返回当前文件夹下文件的总大小
     */
    public long GetFileList(File DirFile, String rootDirPath, ArrayList<File> fileList, ArrayList<File> dirList){
        // Recursive walk for sending: unreadable folders and files are skipped entirely, and a
        // folder is added to dirList before its contents, so dirList is parent-first. Returns the
        // summed length of the readable files found, e.g. two files of 100 and 300 bytes in one
        // subfolder give 400.
        long fileSize = 0;
        if (DirFile.isDirectory() && DirFile.canRead()){
            dirList.add(DirFile);

            //如果是文件夹，则进行递归，获取所有文件
            File[] subfiles = DirFile.listFiles();
            if (subfiles != null){
                for(File file : subfiles){
                    if(file.isDirectory()){  // 判断是文件还是文件夹
                        if(file.canRead()){
                            fileSize += GetFileList(file, rootDirPath, fileList, dirList); // 读取文件夹下的文件
                        }
                    }else{
                        if(file.canRead()){
                            fileSize += file.length();
                            fileList.add(file);
                        }
                    }
                }
            }
        }
        return fileSize;
    }

    /**
     * 递归查找 fileInfo
     */
    public long GetFileinfoList(File dirFile, ArrayList<FileInfo> fileInfoList){
        // Same walk as GetFileList but building FileInfo entries, type 8 for folders and 7 for
        // files, the folder before its contents. A null or non-folder argument adds nothing and
        // returns 0, and once shutDownFlag is set the remaining entries are skipped, so the list
        // may be partial.
        long fileSize = 0;
        if (dirFile != null && dirFile.isDirectory() && dirFile.canRead()){
            FileInfo newDirFileInfo = new FileInfo(dirFile.getPath(), 0);
            newDirFileInfo.setFileType(8);
            fileInfoList.add(newDirFileInfo);

            //如果是文件夹，则进行递归，获取所有文件
            File[] subfiles = dirFile.listFiles();
            if (subfiles != null){
                for(File file : subfiles){
                    if(shutDownFlag){
                        break;
                    }
                    if(file.isDirectory()){  // 判断是文件还是文件夹
                        if(file.canRead()){
                            fileSize += GetFileinfoList(file, fileInfoList); // 读取文件夹下的文件
                        }
                    }else{
                        if(file.canRead()){
                            fileSize += file.length();
                            FileInfo newFileInfo = new FileInfo(file.getPath(), 0);
                            newFileInfo.setFileType(7);
                            fileInfoList.add(newFileInfo);
                        }
                    }
                }
            }
        }
        return fileSize;
    }

    /**
     * 获取绝对路径相对于根路径的字串，找不到返回空
     */
    public String getRelativePath(String filePath, String rootDirPath){
        // A plain string prefix test; e.g. /sdcard/DCIM/a.jpg with root /sdcard/DCIM gives /a.jpg,
        // and a path not starting with the root gives an empty string.
        if(!filePath.startsWith(rootDirPath))
            return "";

        return filePath.substring(rootDirPath.length());
    }

    //为文件列表设置适配器
    private void create_cards(){
        // Setting the adapter again makes the list view rebuild all its rows from the current
        // data.
        ListView lv = (ListView) this.findViewById(R.id.lv_file_list);
        lv.setAdapter(mlistviewAdapter);
    }

    /**
     * Serves rows straight from File_Mgr.fileinfo_list: a row's position is its index there, and
     * click listeners read the entry by that index when tapped.
     */
    public class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;

        private MyAdapter(Context context) {
            // Reassigns the activity's File_Mgr from the given context before the inflater is
            // taken.
            File_Mgr = FileMgr.getInstance(context);
            //根据context上下文加载布局，这里是当前Activity本身
            this.mInflater = LayoutInflater.from(context);
        }

        /**
         * fileinfo_list must be non-null whenever the list view asks for its size, since this
         * calls size on it directly.
         */
        @Override
        public int getCount() {
            //How many items are in the data set represented by this Adapter.
            //在此适配器中所代表的数据集中的条目数
            return File_Mgr.fileinfo_list.size();
        }

        @Override
        public Object getItem(int position) {
            // Get the data item associated with the specified position in the data set.
            //获取数据集中与指定索引对应的数据项
            return File_Mgr.fileinfo_list.get(position);
        }

        @Override
        public long getItemId(int position) {
            //Get the row id associated with the specified position in the list.
            //获取在列表中与指定索引对应的行id
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            //Get a View that displays the data at the specified position in the data set.
            //获取一个在数据集中指定索引的视图来显示数据
            final FileInfo fileInfo_cur = File_Mgr.fileinfo_list.get(position);
            // Rows are recycled through the tag on convertView; the checkbox state, texts, icon
            // and every listener are set again on each call because a reused row still carries the
            // previous row's values and listeners.
            ViewHolder holder = null;
            //如果缓存convertView为空，则需要创建View
            if(convertView == null) {
                holder = new ViewHolder();
                //根据自定义的Item布局加载布局
                convertView = mInflater.inflate(R.layout.filemgr_file_list_item, null);

                holder.item = (LinearLayout) convertView.findViewById(R.id.file_list_item);
                holder.img = (ImageView) convertView.findViewById(R.id.filemgr_file_image);
                holder.title = (TextView) convertView.findViewById(R.id.filemgr_file_name);
                holder.info = (TextView) convertView.findViewById(R.id.filemgr_file_size);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.filemgr_checkbox);

                convertView.setTag(holder);
            }else {
                holder = (ViewHolder)convertView.getTag();
            }

            /**
             * 设置 CheckBox 状态
             */
            setCheckBoxState(holder.checkBox, fileInfo_cur, position);
             /**
             * 设置列表展示标题和文件属性
             */
            setFileMessage(holder, fileInfo_cur);

            /**
             * 设置文件展示图像
             */
            setListImage(holder, fileInfo_cur);

            /**
             * 设置点击事件
             */
            setItemClickFunction(holder, fileInfo_cur, position);

            return convertView;
        }

        private void setFileMessage(ViewHolder holder, FileInfo fileInfo){
            holder.title.setText(fileInfo.getName());
            if (fileInfo.getFileType() == 8) {
                holder.info.setText("");
            } else {
                holder.info.setText(FileUtils.getFileSize(fileInfo.getSize()));
            }
        }

        private void setCheckBoxState(CheckBox checkBox, FileInfo fileInfo, int pos){
            //设置选中状态
            if (fileInfo.fileCheckBoxState == 1){
                checkBox.setChecked(true);
            }
            else{
                checkBox.setChecked(false);
            }

            final int position = pos;
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The toggle maps 0 to 1 (0 × -1 + 1) and 1 to 0 (-1 + 1), while state 2 is
                    // left alone. It changes only the model; the checkbox widget flips its own
                    // tick.
                    if(File_Mgr.fileinfo_list.get(position).fileCheckBoxState != 2) {
                        File_Mgr.fileinfo_list.get(position).fileCheckBoxState = ((File_Mgr.fileinfo_list.get(position).fileCheckBoxState * -1) + 1);
                    }
                }
            });

            //如果没有读权限，则隐藏选择框
            if(!fileInfo.getCanRead()){
                // Unreadable entries lose their checkbox so they cannot be ticked by tap, although
                // select-all still sets their state; send skips them and copy rejects them.
                checkBox.setVisibility(View.GONE);
            }
            else{
                checkBox.setVisibility(View.VISIBLE);
            }
        }

        private void setListImage(ViewHolder holder, FileInfo fileInfo){
            // The icon is chosen by file type, and an unreadable entry gets a lock icon instead,
            // with a separate one for type 8. Each bind decodes a fresh bitmap from resources.
            switch (fileInfo.getFileType()){
                case 6:
                    //如果没有读写权限，则设置图标用锁图标
                    if(!fileInfo.getCanRead()){
                        holder.img.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.lock_file_icon));
                    }
                    else{
                        holder.img.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.icon_mp4));
                    }
                    break;
                case 5:
                    //如果没有读写权限，则设置图标用锁图标
                    if(!fileInfo.getCanRead()){
                        holder.img.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.lock_file_icon));
                    }
                    else{
                        holder.img.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.icon_mp3));
                    }
                    break;
                case 2:
                case 3:
                    //如果没有读写权限，则设置图标用锁图标
                    if(!fileInfo.getCanRead()){
                        holder.img.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.lock_file_icon));
                    }
                    else{
                        holder.img.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.icon_jpg));
                    }
                    break;
                case 1:
                    //如果没有读写权限，则设置图标用锁图标
                    if(!fileInfo.getCanRead()){
                        holder.img.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.lock_file_icon));
                    }
                    else{
                        holder.img.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.icon_app));
                    }
                    break;
                case 8:
                    //如果没有读写权限，则设置图标用锁图标
                    if(!fileInfo.getCanRead()){
                        holder.img.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.loxk_dir_icon));
                    }
                    else{
                        holder.img.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.icon_folder));
                    }
                    break;
                default:
                    //设置图像
                    if(!fileInfo.getCanRead()){
                        holder.img.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.lock_file_icon));
                    }
                    else{
                        holder.img.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.icon_file));
                    }
                    break;
            }
        }

        private void setItemClickFunction(ViewHolder holder, FileInfo fileInfo, int pos){
            //点击事件
            final int position = pos;
            // The file type decides what a tap does. The listener is replaced on every bind so a
            // recycled row never keeps another row's action, which is why the default branch
            // installs an empty listener rather than none.
            switch (fileInfo.getFileType()){
                case 2:
                case 3:
                    holder.item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            File file = new File(File_Mgr.fileinfo_list.get(position).getFilePath());
                            Intent it = new Intent(Intent.ACTION_VIEW);

                            // 第一个参数：图片路径
                            // 第二个参数：图片格式
                            Uri mUri=Uri.parse("file://"+file.getPath());
                            it.setDataAndType(mUri, "image/*");
                            startActivity(it);
                        }
                    });
                    break;
                case 6:
                    holder.item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try{
                                Intent it = new Intent(Intent.ACTION_VIEW);
                                Uri uri = Uri.parse("file://" + File_Mgr.fileinfo_list.get(position).getFilePath());
                                it.setDataAndType(uri, "video/mp4");
                                startActivity(it);

                            }catch (Exception e ){
                                e.printStackTrace();
                            }
                        }
                    });
                    break;
                case 5:
                    holder.item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent mIntent = new Intent();
                            mIntent.setAction(android.content.Intent.ACTION_VIEW);
                            Uri uri = Uri.parse("file://" + File_Mgr.fileinfo_list.get(position).getFilePath());
                            mIntent.setDataAndType(uri, "audio/mp3");
                            startActivity(mIntent);
                        }
                    });
                    break;
                case 1:
                    holder.item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Type 1 entries are handed by path to AutoInstall.
                            AutoInstall.setUrl(File_Mgr.fileinfo_list.get(position).getFilePath());
                            AutoInstall.install(FileManagerActivity.this);
                        }
                    });
                    break;
                case 8:
                    holder.item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            /**
                             * 显示正在加载按钮
                             */
                            Message message = Message.obtain();
                            message.what = FileManagerActivity.START_LOADING_SHADOW;
                            handler.sendMessage(message);

                            //开始更新页面
                            Thread listen_update = new Thread(){
                                public void run(){
                                    // Same rule as PushDirBack: the current folder is saved unless
                                    // it is already on top.
                                    if (!File_Mgr.file_dir_back.isEmpty()){
                                        String s = File_Mgr.file_dir_back.peek();
                                        if(!s.equals(FileMgr.recent_file_dir)) {
                                            File_Mgr.file_dir_back.push(FileMgr.recent_file_dir);
                                        }
                                    }
                                    else{
                                        File_Mgr.file_dir_back.push(FileMgr.recent_file_dir);
                                    }
                                    // The new current folder is read from the list at tap time by
                                    // the captured position.
                                    FileMgr.recent_file_dir = File_Mgr.fileinfo_list.get(position).getFilePath();
                                    RefreshFileListInThread();
                                }
                            };
                            listen_update.start();
                        }
                    });
                    break;
                default:
                    holder.item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });
                    break;
            }
        }
    }

    private void update_cards(){
        mlistviewAdapter.notifyDataSetChanged();
    }

    static class ViewHolder {   //这里是对应每个子item布局中的控件
        public LinearLayout item;
        public ImageView img;
        public TextView title;
        public TextView info;
        public CheckBox checkBox;
    }

    /**
     * 根据当前路径生成目录导航按钮
     * */
    private void set_dir_navigation(){
        /**
         * 首先去除所有的按钮
         */
        dir_navi.removeAllViewsInLayout();

        //将fileInfo_dir_navi_list里头的内容进行编辑
        if (File_Mgr.fileInfo_dir_navi_list != null) {
            for (final FileInfo info : File_Mgr.fileInfo_dir_navi_list){
                // Each crumb is a horizontal row holding the folder name followed by a divider
                // image; tapping it opens that folder.
                LinearLayout linearLayout = new LinearLayout(this);
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                linearLayout.setGravity(Gravity.CENTER_VERTICAL);

                //新建ImageView区域
                ImageView imageView = new ImageView(this);
                imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                //设置图像
                imageView.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.icon_divide));

                TextView tv = new TextView(FileManagerActivity.this);
                tv.setTextSize(14);
                tv.setPadding(0, 20, 0, 20);
                tv.setTextColor(Color.BLACK);
                tv.setGravity(Gravity.CENTER_VERTICAL);
                tv.setText(info.getName());

                linearLayout.addView(tv);
                linearLayout.addView(imageView);

                //对figure进行onclick的处理
                linearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        /**
                         * 显示正在加载按钮
                         */
                        Message message = Message.obtain();
                        message.what = FileManagerActivity.START_LOADING_SHADOW;
                        handler.sendMessage(message);

                        //开始更新页面
                        Thread listen_update = new Thread(){
                            @Override
                            public void run() {
                                // Saves the folder being left, then jumps to the crumb's own path
                                // and reloads on this worker thread.
                                PushDirBack();
                                FileMgr.recent_file_dir = info.getFilePath();
                                RefreshFileListInThread();
                            }
                        };
                        listen_update.start();
                    }
                });

                dir_navi.addView(linearLayout);
            }
        }

        //控制页面右移
        Message message = Message.obtain();
        // The scroll is posted to the queue rather than done here, so it runs after this pass has
        // added the new crumbs.
        message.what = FileManagerActivity.SLIDE_NAVIGATION_BAR_TO_RIGHT;
        handler.sendMessage(message);
    }

    /**
     * Pushes the current folder unless it is already on top, so saving the same folder twice
     * leaves one entry; e.g. top /sdcard with current /sdcard pushes nothing. Called from the main
     * thread by the shortcuts and from worker threads by crumb taps.
     */
    public void PushDirBack(){
        if (!File_Mgr.file_dir_back.isEmpty()){
            String s = File_Mgr.file_dir_back.peek();
            if(!s.equals(FileMgr.recent_file_dir)) {
                File_Mgr.file_dir_back.push(FileMgr.recent_file_dir);
            }
        }
        else{
            File_Mgr.file_dir_back.push(FileMgr.recent_file_dir);
        }
    }

    /**
     * Modal loading dialog with one text line; setMessage returns the dialog so show can be
     * chained.
     */
    public class LoadingDialog extends Dialog {
        private TextView tv_text;

        public LoadingDialog(Context context) {
            super(context);
            // The window behind the custom layout is left transparent.
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            setContentView(R.layout.loading);
            tv_text = (TextView) findViewById(R.id.tv_text);
            // Tapping outside does not dismiss it, so the dialog stays until a refresh message
            // cancels it.
            setCanceledOnTouchOutside(false);
        }

        public LoadingDialog setMessage(String message) {
            tv_text.setText(message);
            return this;
        }
    }

    /**
     * Progress dialog shared by sending, copying and deleting; each init method sets which parts
     * are visible and what the stop button does.
     */
    public class DownloadingDialog extends Dialog {
        private TextView tv_text;
        private ProgressBar progressBar;
        private TextView progressPercent;
        private Button shutDownBar;
        private TextView detailTip;

        public DownloadingDialog(Context context) {
            super(context);
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            setContentView(R.layout.downloadprogress);
            tv_text = (TextView) findViewById(R.id.tv_text);
            progressBar = (ProgressBar)findViewById(R.id.progressBar1);
            progressPercent = (TextView) findViewById(R.id.percent_progress);
            shutDownBar = (Button) findViewById(R.id.shut_down_download);
            detailTip = (TextView) findViewById(R.id.detail_tip);
            setCanceledOnTouchOutside(false);
        }

        public DownloadingDialog setMessage(String message) {
            tv_text.setText(message);
            return this;
        }

        public DownloadingDialog setShutDownMessage(String message) {
            shutDownBar.setText(message);
            return this;
        }

        /**
         * E.g. 42 puts the bar at 42 and the text at "42%"; there is no clamping here, so callers
         * keep the value between 0 and 100.
         */
        public DownloadingDialog setProgress(int progress){
            String percentMessage = String.valueOf(progress);
            percentMessage += "%";
            progressBar.setProgress(progress);
            progressPercent.setText(percentMessage);
            return this;
        }

        public void setDetailTipMessage(String message){
            detailTip.setText(message);
        }

        /**
         * 下载文件准备时候的初始化
         */
        public void initDownloadProgressDialog(){
            // Send mode: the bar and percent are shown and the per-item detail line is hidden.
            progressBar.setVisibility(View.VISIBLE);
            progressPercent.setVisibility(View.VISIBLE);
            tv_text.setVisibility(View.VISIBLE);
            tv_text.setText("玩命下载中");
            shutDownBar.setVisibility(View.VISIBLE);
            shutDownBar.setText("终止发送");
            detailTip.setVisibility(View.GONE);
            //对进行取消下载的按钮进行设置
            shutDownBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stopping a send writes the SHUT_DOWN_FILE_TRANSFER value into
                    // StreamFileHandler.totalDataSize instead of setting shutDownFlag.
                    StreamFileHandler.totalDataSize = StreamFileHandler.SHUT_DOWN_FILE_TRANSFER;
                }
            });
        }

        /**
         * 复制文件准备时候会做出的初始化
         */
        public void initCopyProgressDialog(){
            // Copy mode hides the bar and percent and uses the detail line for per-item text.
            detailTip.setText(" ");
            detailTip.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            progressPercent.setVisibility(View.GONE);
            tv_text.setVisibility(View.VISIBLE);
            tv_text.setText("复制准备中");
            shutDownBar.setVisibility(View.VISIBLE);
            shutDownBar.setText("终止复制");
            //对终止复制的按钮进行设置
            shutDownBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sets the flag that the paste loops and GetFileinfoList check between
                    // entries.
                    shutDownFlag = true;
                }
            });
        }

        /**
         * 删除文件时会做出的初始化
         */
        public void initDeleteProgressDialog(){
            detailTip.setText(" ");
            detailTip.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            progressPercent.setVisibility(View.GONE);
            tv_text.setVisibility(View.VISIBLE);
            tv_text.setText("删除文件中...");
            shutDownBar.setVisibility(View.VISIBLE);
            shutDownBar.setText("停止删除");
            //对停止删除的按钮进行设置
            shutDownBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sets the flag that the delete loop and deletefile check between entries.
                    shutDownFlag = true;
                }
            });
        }
    }

    /**
     * Same wait as the resume thread, ending with REFRESH_LISTVIEW so the adapter is rebound; used
     * by the folder shortcut links.
     */
    public class RefreshFileListThread extends Thread{
        public void run(){
            if (!File_Mgr.updating) {
                File_Mgr.updatefileManagerlist();
            }
            while (File_Mgr.updating) {
            }
            Message message = Message.obtain();
            message.what = FileManagerActivity.REFRESH_LISTVIEW;
            handler.sendMessage(message);
        }
    }
}
