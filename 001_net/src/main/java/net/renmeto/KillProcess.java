/*
 * Stand-alone program that asks cmd to run TASKKILL, force-stopping the ui.exe and player.exe
 * processes.
 */
package net.renmeto;

import java.io.IOException;

public class KillProcess {
	public static void main(String[] args) throws InterruptedException {

		// 结束进程的命令
		String command = "TASKKILL /F  /IM ui.exe /IM player.exe";
		// 执行命令

		try {
			// exec only starts cmd; the command's output and exit code are never read, and only a
			// failure to launch is printed.
			Runtime.getRuntime().exec("cmd /c start   " + command);
		} catch (IOException e) {
			e.printStackTrace();
		}
		

	}

}
