// Stand-in for controlP5's Textfield: draws itself after the sketch's draw() and takes typing while
// it has focus. Enter calls the sketch's method named like the field with the text, then clears it.
package controlP5;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import processing.core.PApplet;

public class Textfield extends KeyAdapter {
	
	PApplet parent;
	String name;
	float x, y, w, h;
	int colorBackground, colorForeground, colorActive, colorValue;
	String caption, text = "";
	boolean focus, keepFocus;
	
	Textfield(PApplet parent, String name, float x, float y, float w, float h) {
		this.parent = parent;
		this.name = caption = name;
		setPosition(x, y);
		this.w = w;
		this.h = h;
		parent.registerMethod("draw", this);
		parent.registerMethod("keyEvent", this);
		// An AWT listener sees each key as it is pressed, before the sketch's keyPressed() runs.
		parent.addKeyListener(this);
	}
	
	public void draw() {
		parent.pushStyle();
		parent.rectMode(PApplet.CORNER);
		parent.fill(colorBackground);
		parent.stroke(focus ? colorActive : colorForeground);
		parent.rect(x, y, w, h);
		parent.fill(colorValue);
		parent.textAlign(PApplet.LEFT, PApplet.CENTER);
		parent.text(text, x + 4, y + h / 2);
		if (!caption.isEmpty()) {
			parent.textAlign(PApplet.LEFT, PApplet.TOP);
			parent.text(caption, x, y + h + 4);
		}
		parent.popStyle();
	}
	
	// Printable keys and Backspace are taken as they are pressed, before the sketch's keyPressed().
	public void keyPressed(KeyEvent e) {
		char c = e.getKeyChar();
		if (!focus || c == '\n' || c == '\r') return;
		if (c == '\b') {
			if (!text.isEmpty()) text = text.substring(0, text.length() - 1);
		} else if (c >= ' ' && c != 127 && c != KeyEvent.CHAR_UNDEFINED) {
			text += c;
		}
	}
	
	// Enter submits after the sketch's keyPressed(), as Processing hands a library its key events.
	public void keyEvent(processing.event.KeyEvent e) {
		if (!focus || e.getAction() != processing.event.KeyEvent.PRESS || (e.getKey() != '\n' && e.getKey() != '\r')) return;
		focus = keepFocus;
		try {
			parent.getClass().getMethod(name, String.class).invoke(parent, text);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		text = "";
	}
	
	public void setFocus(boolean focus) { this.focus = focus; }
	public void keepFocus(boolean keepFocus) { this.keepFocus = keepFocus; }
	public void setColorBackground(int c) { colorBackground = c; }
	public void setColorForeground(int c) { colorForeground = c; }
	public void setColorActive(int c) { colorActive = c; }
	public void setColorValue(int c) { colorValue = c; }
	public void setCaptionLabel(String caption) { this.caption = caption; }
	public void setText(String text) { this.text = text; }
	public void setPosition(float x, float y) { this.x = x; this.y = y; }
}
