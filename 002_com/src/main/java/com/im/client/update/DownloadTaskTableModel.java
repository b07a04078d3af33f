/*
 * Table model that shows a list of DownloadTask objects as rows, with localized columns for name,
 * formatted size and percent downloaded. Values are read from the tasks on each getValueAt call.
 */
package com.im.client.update;

import com.im.client.config.ClientCfg;
import com.im.util.StringUtil;

import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class DownloadTaskTableModel extends AbstractTableModel{
	private static final long serialVersionUID = 3339566122809266852L;
	String[] columns;
	List<DownloadTask>downloadTaskList;
	private ResourceBundle resBundle;
	DownloadTaskTableModel() {
		ClientCfg clientCfg=new ClientCfg();
		resBundle=clientCfg.getResBundle();
		// Column titles come from the client resource bundle; a missing key throws
		// MissingResourceException.
		columns= new String[]{
				resBundle.getString("Update.filename"),
				resBundle.getString("Update.filesize"),
				resBundle.getString("Update.progress")
				};
		downloadTaskList=new Vector();
	}
	DownloadTaskTableModel(List<DownloadTask> downloadTaskList) {
		this();
		// this() first builds the columns and an empty Vector, which the given list then replaces.
		this.downloadTaskList=downloadTaskList;
	}
	public void setUpdateFileList(List<DownloadTask>updateFileList){
		this.downloadTaskList=updateFileList;
		// Tells any listening JTable to re-read all rows.
		this.fireTableDataChanged();
	}
	@Override
	public int getColumnCount() {
		return this.columns.length;
	}
	@Override
	public String getColumnName(int c) {
		return this.columns[c];
	}
	@Override
	public int getRowCount() {
		return downloadTaskList.size();
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		String content="";
		DownloadTask downloadTask=downloadTaskList.get(rowIndex);
		if(columnIndex==0){
			content=downloadTask.getDownloadName();
		}else if(columnIndex==1){
			content=StringUtil.getSizeString(downloadTask.getResourceLength());
		}else if(columnIndex==2){
			// Float division: 51200 of 204800 bytes gives 0.25 and "25 %"; with 0 of 0 the result
			// is NaN, and the cast gives "0 %".
			float p=(float)downloadTask.getDownloadedLength()/downloadTask.getResourceLength();
			content=(int)(p*100)+" %";
		}
		
		// Columns other than 0 to 2 yield the empty string.
		return content;
	}
	
}
