/*
 * Runs a batch of shell command lines in one shell process, which is `su` for root and `sh`
 * otherwise. It writes each line to the shell's stdin, then `exit`, then gathers stdout and stderr
 * into strings and waits for the exit code. `executeSu` and `execute` are public front ends to the
 * same private method, and `ExecuteResult` carries the code and both texts back; callers log its
 * `toString`. All lines of one call share a single shell, so a `cd` or variable set by one line
 * holds for the lines after it.
 */
package cn.fenvinor.toolbox.util;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 命令行操作
 */

public class CommandLine {
    private static final String TAG = "CommandLine";

    public static ExecuteResult executeSu(String... commands) {
        return execute(true, commands);
    }

    public static ExecuteResult execute(String... commands) {
        return execute(false, commands);
    }

    private static ExecuteResult execute(boolean root, String... commands) {
        // -1 stays as the code when there are no commands or when any exception is thrown before
        // `waitFor` returns. With no commands, `output` and `errorMsg` stay null because the
        // one-argument constructor is used. On an exception they hold whatever text was read
        // before the failure.
        int result = -1;
        if (commands == null || commands.length == 0) {
            return new ExecuteResult(result);
        }

        StringBuilder successMsg = new StringBuilder();
        StringBuilder errorMsg = new StringBuilder();

        DataOutputStream os = null;
        BufferedReader successResult = null;
        BufferedReader errorResult = null;
        Process process = null;
        try {
            // The command lines go to the shell on stdin, not as arguments, so `exit` at the end
            // decides the reported code: a plain `exit` returns the status of the last line run.
            process = Runtime.getRuntime().exec(root ? "su" : "sh");
            os = new DataOutputStream(process.getOutputStream());

            for (String command : commands) {
                // Null entries are skipped, so a batch of only nulls still runs just `exit`.
                if (command == null) continue;

                os.write(command.getBytes());
                os.writeBytes("\n"); // 换行
                os.flush(); // 手动调用flush
            }

            // Without `exit` the shell would keep waiting on its still-open stdin, stdout would
            // never reach end of stream, and the read loop below would block for good.
            os.writeBytes("exit\n");
            os.flush();

            // get information
            successResult = new BufferedReader(new InputStreamReader(process.getInputStream()));
            errorResult = new BufferedReader(new InputStreamReader(process.getErrorStream()));

            // Both streams are read while the shell runs, stderr on its own thread, so neither
            // pipe fills up and blocks the shell.
            final BufferedReader errorReader = errorResult;
            Thread errorThread = new Thread(() -> {
                try {
                    String line;
                    while ((line = errorReader.readLine()) != null) {
                        errorMsg.append(line);
                        errorMsg.append("\n");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            });
            errorThread.start();
            String s;
            while ((s = successResult.readLine()) != null) {
                successMsg.append(s);
                successMsg.append("\n");
            }
            // Joining before `waitFor` makes sure every stderr line is in `errorMsg` before it is
            // turned into a string on return.
            errorThread.join();

            result = process.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (os != null) os.close();

                if (successResult != null) successResult.close();

                if (errorResult != null) errorResult.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (process != null) process.destroy();
        }
        return new ExecuteResult(result, successMsg.toString(), errorMsg.toString());
    }

    /**
     * Result of one batch. `exitCode` is -1 on failure or empty input, and each line in `output`
     * and `errorMsg` ends with "\n".
     */
    public static class ExecuteResult {
        public int exitCode;
        public String output;
        public String errorMsg;

        public ExecuteResult(int exitCode) {
            this.exitCode = exitCode;
        }

        public ExecuteResult(int exitCode, String output, String errorMsg) {
            this.exitCode = exitCode;
            this.output = output;
            this.errorMsg = errorMsg;
        }

        @Override
        public String toString() {
            // Blank sections are left out. For example, code 0 with output "ok\n" and an empty
            // error gives "exitCode: 0\noutput: ok\n\n".
            String s = "exitCode: " + exitCode + "\n";

            if (output != null && output.trim().length() > 0) {
                s += "output: " + output + "\n";
            }
            if (errorMsg != null && errorMsg.trim().length() > 0) {
                s += "error: " + errorMsg + "\n";
            }
            return s;
        }
    }
}
