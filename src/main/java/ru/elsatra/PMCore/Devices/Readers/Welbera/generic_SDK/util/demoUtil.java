/*
 * Holds static state shared by the reader code: the current Command object, control data, and the
 * replies of the first two EMV steps, which run_command fills in from each reply.
 */
package ru.elsatra.PMCore.Devices.Readers.Welbera.generic_SDK.util;

import com.welbera.keypos.Command;

/**
 * 保存着全局所需状态变量和共享资源。
 */
public class demoUtil {
    public static final int CHOOSE_COMMAND = 101;
    public static final int CHOOSE_SUBCOMMAND = 102;
    public static final int INPUT_SET_INFO = 200;
    public static final int INPUT_UPDATE_KEY = 201;
    public static final int INPUT_GET_PIN = 202;
    public static final int INPUT_UPDATE_APP_ID = 203;
    public static final int INPUT_CREDIT_FOR_LOAD = 204;
    public static final String MAIN_COMMAND = "main_command";// 输入得到的主命令
    public static final String SUB_COMMAND = "sub_command";// 输入得到的子命令
    public static final String icTransKey = "YOUR_IC_TRANS_KEY";

    public static void updateCmd(Command cmdCommand) {
        cmd = cmdCommand;
    }

    /**
     * Starts as null; updateCmd must be called before run_command.run_thread, which passes
     * getCmd() straight to keypos.execute.
     */
    private static Command cmd = null;

    public static Command getCmd() {
        return cmd;
    }

    public static String cmdData = null;// 控制数据

    // EMV第一次取回的数据
    public static byte[] icTransStep1Data = null;

    // EMV第二次取回的数据
    public static byte[] icTransStep2Data = null;
}
