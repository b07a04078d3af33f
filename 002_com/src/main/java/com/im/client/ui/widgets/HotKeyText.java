/*
 * Shows a hot-key combination in a read-only text box. Each key release writes a label such as
 * "CTRL + SHIFT + A", built from the held modifiers and the key, and marks the widget modified. A
 * key press re-arms the listener, so only the first release after a press updates the text.
 */
package com.im.client.ui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * 热键文本框
 */
public class HotKeyText extends Composite {
	/**
	 * 内部文本框，显示键信息
	 */
	private Text text;
	
	/**
	 * Set by the first key release and cleared by the next press, so releasing the keys still held
	 * after Ctrl+C cannot overwrite "CTRL + C".
	 */
	private boolean hasprocesskey = false;
	/**
	 * Becomes true on the first handled key release and is never reset here; setKeys leaves it
	 * unchanged.
	 */
	private boolean modified = false;
	
	public HotKeyText(Composite parent, int style) {
		super(parent, style);
		
		FillLayout layout = new FillLayout();
		this.setLayout(layout);
		
		text = new Text(this, style | SWT.READ_ONLY);
		
		initContent();
	}
	
	private void initContent() {
		text.addKeyListener(new KeyListener() {
			
			@Override
			public void keyReleased(KeyEvent e) {
				if (hasprocesskey) {		//处理过，一个键事件，只处理一次
					return;
				}
				
				String keys = "";
				if ((e.stateMask & SWT.CTRL) != 0) {
					keys += "CTRL + ";
				}
				if ((e.stateMask & SWT.ALT) != 0) {
					keys += "ALT + ";
				}
				if ((e.stateMask & SWT.SHIFT) != 0) {
					keys += "SHIFT + ";
				}
				
				// Modifier-only keys (character 0) and control keys such as Tab or Esc add
				// nothing, so the text keeps only the modifier prefix.
				switch (e.character) {
					case SWT.BS:
					case SWT.CR:
					case SWT.TAB:
					case SWT.DEL:
					case SWT.ESC:
					case SWT.LF:
					case 0://修饰键
						break;
					default:
						keys += (char)e.keyCode;
						break;
				}
				
				//设置键值文本
				((Text)e.getSource()).setText(keys.toUpperCase());

				modified = true;
				
				hasprocesskey = true;
			}
			
			@Override
			public void keyPressed(KeyEvent e) {
				hasprocesskey = false;
			}
		});
	}
	
	public boolean isModified() {
		return modified;
	}
	
	public String getKeys() {
		return text.getText();
	}
	
	public void setKeys(String keys) {
		text.setText(keys);
	}
}
