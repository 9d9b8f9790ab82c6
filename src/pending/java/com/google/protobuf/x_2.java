/*
 * Singleton MessageInfoFactory for lite protobuf messages: isSupported accepts
 * GeneratedMessageLite subclasses, and messageInfoFor builds a MessageInfo from each class's
 * default instance.
 */
package com.google.protobuf;

class x_2 implements MessageInfoFactory {
  private static final x_2 a = new x_2();

  private x_2() {}

  public static x_2 c() {
    return a;
  }

  @Override
  public boolean isSupported(Class<?> clazz) {
    return GeneratedMessageLite.class.isAssignableFrom(clazz);
  }

  @Override
  public MessageInfo messageInfoFor(Class<?> clazz) {
    if (!GeneratedMessageLite.class.isAssignableFrom(clazz)) {
      throw new IllegalArgumentException("Unsupported message type: " + clazz.getName());
    }
    try {
      // Any failure while building is rethrown unchecked with the class name; unsupported types
      // fail earlier with IllegalArgumentException.
      return (MessageInfo)
          GeneratedMessageLite.getDefaultInstance(clazz.asSubclass(GeneratedMessageLite.class))
              .buildMessageInfo();
    } catch (Exception e) {
      throw new RuntimeException("Unable to get message info for " + clazz.getName(), e);
    }
  }
}
