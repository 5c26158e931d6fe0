package com.valdetec.texter.activities.main.v2.messaging.messageCharsCounter;

/**
 * Counter text, such as "120/160", with the colour to show it in.
 */
public class CharCounterInfo {
  private final String text;
  private final int textColor;

  public CharCounterInfo(String text, int textColor) {
    this.text = text;
    this.textColor = textColor;
  }

  public String getText() {
    return text;
  }

  public int getTextColor() {
    return textColor;
  }
}
