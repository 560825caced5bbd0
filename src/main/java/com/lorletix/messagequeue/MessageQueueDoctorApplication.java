package com.lorletix.messagequeue;

import android.app.Application;

/**
 * The app's start: turns on the MessageQueue Doctor when the process starts.
 */
public class MessageQueueDoctorApplication extends Application {

  @Override
  public void onCreate() {
    super.onCreate();
    new MessageQueueDoctorInitializer(this).init();
  }
}
