/*
 * Serves a file to a peer over a UDP tunnel, using a new thread for each tunnel. It reads one
 * command; for a get-file command it looks up the local path registered under the command's uuid,
 * replies with whether that path is a file and its length, then streams the file in 100 KB blocks.
 * Progress goes to the chat window for the dialog with the requesting user. Other command types
 * get no reply. The tunnel and the file stream are closed in finally whatever happens.
 */
package com.im.client.connection;

import com.im.client.IMClient;
import com.im.client.ui.chat.ChatWindow;
import com.im.client.ui.manager.ChatManager;
import com.im.common.IMConstant;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import net.beltelor.ConnectException;
import net.beltelor.TunnelInputStream;
import net.beltelor.TunnelOutputStream;
import net.beltelor.TunnelUDP;
import net.beltelor.command.Command;
import net.beltelor.command.GetFileCommand;
import net.beltelor.command.GetFileCommand2;
import net.beltelor.serverrdp.TunnelProcessor;
import net.renmeto.CommandType;

public class IMTunnelProcessor implements TunnelProcessor {
	
    public void process(final TunnelUDP tun) {
	
	// Runs on its own thread so process returns at once.
	new Thread() {
		
	    public void run() {

		TunnelInputStream tis = tun.getTunnelInputStream();
		TunnelOutputStream tos = tun.getTunnelOutputStream();
					
		FileInputStream fis = null;
		
		try {
			
			byte[] commandByte = tis.readCommand();
			int commandType = Command.checkCommandType(commandByte);
			
			if (commandType == CommandType.command_Get_File) {
				
				GetFileCommand sfc = new GetFileCommand(commandByte);
				String uuid = sfc.getUUID();
				String userId = sfc.getUserId();
				
				String filePath = IMClient.getApp().getClientLogic().getSendFileUDP(uuid);
				File file = new File(filePath);
				
				// The file length is sent before any content so the peer knows how many bytes
				// follow; a file that is gone is refused.
				GetFileCommand2 sfc2=new GetFileCommand2(file.isFile(),file.length());
				tos.writeCommand(sfc2);
				
				// Own username, a hyphen, then the requester's id, such as u1-u2.
				String dialogid = IMClient.getApp().getLoginInfo().getUsername() + "-"+ userId;
				ChatManager cm = ChatManager.getChatManager();
				
				ChatWindow cw = cm.getToUserChatWindow(IMConstant.DLG_TYPE_S_TO_S,dialogid, dialogid);
				
				byte[] data = new byte[100 * 1024];
				fis = new FileInputStream(file);
				int length = 0;
				long fileLength = file.length();
				long transferred = 0;
				// Reports progress after each block; a 250 KB file gives 100, 200 and 250 KB.
				while ((length = fis.read(data)) > -1) {
				
					tos.write(data, 0, length);
					transferred += length;
					cw.onFileTransfer(filePath, null,uuid,fileLength, transferred);
					
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				tun.close();
			} catch (ConnectException e) {
				e.printStackTrace();
			}

			if (fis != null){
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	    }

	}.start();
    }

}
