// Host stand-in (test class path): Robolectric shadows that replace React Native's JNI-backed maps and arrays.
// react-android's WritableNativeMap/WritableNativeArray (and so Arguments.createMap()/createArray(), which return
// them) keep their data in C++ through libreactnativejni, which exists only for Android devices. These shadows keep
// the data in a JavaOnlyMap/JavaOnlyArray instead, with the same getters, types and nulls; a nested map or array is
// copied on put, as the native code copies it. Installed for every test by src/test/resources/robolectric.properties
// (instrumentedPackages=com.facebook.react.bridge, shadows=...).
package rnhost;

import com.facebook.jni.HybridData;
import com.facebook.react.bridge.Dynamic;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeArray;
import com.facebook.react.bridge.NativeMap;
import com.facebook.react.bridge.ReactBridge;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

/**
 * Each native map and array keeps its contents in a JavaOnlyMap or JavaOnlyArray field of its
 * shadow. The read methods forward to that field and the write methods fill it. putMap, putArray,
 * pushMap and pushArray copy a nested value through merge or pushAll, which put each entry again
 * by its ReadableType, so later changes to the argument do not reach the stored copy.
 */
public final class NativeCollectionShadows {
  private NativeCollectionShadows() {}

  /** Plain Java value of a bridge value: maps become HashMaps and arrays ArrayLists, as toHashMap() gives them. */
  static Object plain(Object v) {
    if (v instanceof ReadableMap) return ((ReadableMap) v).toHashMap();
    if (v instanceof ReadableArray) return ((ReadableArray) v).toArrayList();
    return v;
  }

  /** ReactBridge.staticInit loads libreactnativejni; here there is nothing to load. */
  @Implements(ReactBridge.class)
  public static class ShadowReactBridge {
    @Implementation
    protected static void staticInit() {}
  }

  @Implements(NativeMap.class)
  public static class ShadowNativeMap {
    final JavaOnlyMap map = new JavaOnlyMap();

    @Implementation
    public String toString() { return map.toString(); }
  }

  @Implements(ReadableNativeMap.class)
  public static class ShadowReadableNativeMap extends ShadowNativeMap {
    @Implementation public boolean hasKey(String name) { return map.hasKey(name); }
    @Implementation public boolean isNull(String name) { return map.isNull(name); }
    @Implementation public boolean getBoolean(String name) { return map.getBoolean(name); }
    @Implementation public double getDouble(String name) { return map.getDouble(name); }
    @Implementation public int getInt(String name) { return map.getInt(name); }
    @Implementation public String getString(String name) { return map.getString(name); }
    @Implementation public ReadableArray getArray(String name) { return map.getArray(name); }
    @Implementation public ReadableNativeMap getMap(String name) { return (ReadableNativeMap) map.getMap(name); }
    @Implementation public ReadableType getType(String name) { return map.getType(name); }
    @Implementation public Dynamic getDynamic(String name) { return map.getDynamic(name); }
    @Implementation public Iterator<Map.Entry<String, Object>> getEntryIterator() { return map.getEntryIterator(); }
    @Implementation public ReadableMapKeySetIterator keySetIterator() { return map.keySetIterator(); }
    @Implementation public int hashCode() { return map.hashCode(); }

    @Implementation
    public boolean equals(Object other) {
      return other instanceof ReadableNativeMap && map.equals(((ShadowNativeMap) Shadow.extract(other)).map);
    }

    @Implementation
    public HashMap<String, Object> toHashMap() {
      HashMap<String, Object> result = map.toHashMap();
      result.replaceAll((k, v) -> plain(v));
      return result;
    }
  }

  @Implements(WritableNativeMap.class)
  public static class ShadowWritableNativeMap extends ShadowReadableNativeMap {
    @RealObject WritableNativeMap real;

    /**
     * This returns null, so no native peer is made, whereas react-android's initHybrid creates the
     * C++ object that holds the data; WritableNativeArray's initHybrid does the same.
     */
    @Implementation protected static HybridData initHybrid() { return null; }
    @Implementation public void putBoolean(String key, boolean value) { map.putBoolean(key, value); }
    @Implementation public void putDouble(String key, double value) { map.putDouble(key, value); }
    @Implementation public void putInt(String key, int value) { map.putInt(key, value); }
    @Implementation public void putNull(String key) { map.putNull(key); }
    @Implementation public void putString(String key, String value) { map.putString(key, value); }

    @Implementation
    public void putMap(String key, ReadableMap value) {
      // Any ReadableMap is accepted and copied here, a JavaOnlyMap included, whereas
      // react-android's putMap asserts that the value is null or a ReadableNativeMap and throws
      // otherwise; putArray, merge, pushMap and pushArray likewise accept any ReadableMap or
      // ReadableArray.
      if (value == null) { map.putNull(key); return; }
      WritableNativeMap copy = new WritableNativeMap();
      copy.merge(value);
      map.putMap(key, copy);
    }

    @Implementation
    public void putArray(String key, ReadableArray value) {
      if (value == null) { map.putNull(key); return; }
      WritableNativeArray copy = new WritableNativeArray();
      ShadowWritableNativeArray.pushAll(copy, value);
      map.putArray(key, copy);
    }

    @Implementation
    public void merge(ReadableMap source) {
      ReadableMapKeySetIterator keys = source.keySetIterator();
      while (keys.hasNextKey()) {
        String key = keys.nextKey();
        switch (source.getType(key)) {
          case Null: putNull(key); break;
          case Boolean: putBoolean(key, source.getBoolean(key)); break;
          case Number: putDouble(key, source.getDouble(key)); break;
          case String: putString(key, source.getString(key)); break;
          case Map: putMap(key, source.getMap(key)); break;
          case Array: putArray(key, source.getArray(key)); break;
        }
      }
    }

    @Implementation
    public WritableMap copy() {
      WritableNativeMap copy = new WritableNativeMap();
      copy.merge(real);
      return copy;
    }
  }

  @Implements(NativeArray.class)
  public static class ShadowNativeArray {
    final JavaOnlyArray array = new JavaOnlyArray();

    @Implementation
    public String toString() { return array.toString(); }
  }

  @Implements(ReadableNativeArray.class)
  public static class ShadowReadableNativeArray extends ShadowNativeArray {
    @Implementation public int size() { return array.size(); }
    @Implementation public boolean isNull(int index) { return array.isNull(index); }
    @Implementation public boolean getBoolean(int index) { return array.getBoolean(index); }
    @Implementation public double getDouble(int index) { return array.getDouble(index); }
    @Implementation public int getInt(int index) { return array.getInt(index); }
    @Implementation public String getString(int index) { return array.getString(index); }
    @Implementation public ReadableNativeArray getArray(int index) { return (ReadableNativeArray) array.getArray(index); }
    @Implementation public ReadableNativeMap getMap(int index) { return (ReadableNativeMap) array.getMap(index); }
    @Implementation public ReadableType getType(int index) { return array.getType(index); }
    @Implementation public Dynamic getDynamic(int index) { return array.getDynamic(index); }
    @Implementation public int hashCode() { return array.hashCode(); }

    @Implementation
    public boolean equals(Object other) {
      return other instanceof ReadableNativeArray && array.equals(((ShadowNativeArray) Shadow.extract(other)).array);
    }

    @Implementation
    public ArrayList<Object> toArrayList() {
      ArrayList<Object> result = array.toArrayList();
      result.replaceAll(NativeCollectionShadows::plain);
      return result;
    }
  }

  @Implements(WritableNativeArray.class)
  public static class ShadowWritableNativeArray extends ShadowReadableNativeArray {
    @Implementation protected static HybridData initHybrid() { return null; }
    @Implementation public void pushNull() { array.pushNull(); }
    @Implementation public void pushBoolean(boolean value) { array.pushBoolean(value); }
    @Implementation public void pushDouble(double value) { array.pushDouble(value); }
    @Implementation public void pushInt(int value) { array.pushInt(value); }
    @Implementation public void pushString(String value) { array.pushString(value); }

    @Implementation
    public void pushArray(ReadableArray value) {
      if (value == null) { array.pushNull(); return; }
      WritableNativeArray copy = new WritableNativeArray();
      pushAll(copy, value);
      array.pushArray(copy);
    }

    @Implementation
    public void pushMap(ReadableMap value) {
      if (value == null) { array.pushNull(); return; }
      WritableNativeMap copy = new WritableNativeMap();
      copy.merge(value);
      array.pushMap(copy);
    }

    static void pushAll(WritableNativeArray target, ReadableArray source) {
      for (int i = 0; i < source.size(); i++) {
        switch (source.getType(i)) {
          case Null: target.pushNull(); break;
          case Boolean: target.pushBoolean(source.getBoolean(i)); break;
          case Number: target.pushDouble(source.getDouble(i)); break;
          case String: target.pushString(source.getString(i)); break;
          case Map: target.pushMap(source.getMap(i)); break;
          case Array: target.pushArray(source.getArray(i)); break;
        }
      }
    }
  }
}
