// Written by hand in the style of the Java that Pigeon generates from the plugin's Dart API definition.
package com.garvirix.sensor;

import android.util.Log;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.StandardMessageCodec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The sensor API between Dart and Android; data classes travel as lists of their fields. */
@SuppressWarnings({"unchecked", "rawtypes"})
public class Messages {

  // Builds the error reply as three strings: the exception's text, its simple class name, and its
  // cause with stack trace. A success reply from register holds one element instead of three.
  @NonNull
  private static ArrayList<Object> wrapError(@NonNull Throwable exception) {
    return new ArrayList<>(Arrays.asList(
        exception.toString(),
        exception.getClass().getSimpleName(),
        "Cause: " + exception.getCause() + ", Stacktrace: " + Log.getStackTraceString(exception)));
  }

  /** Dart ints arrive as Integer or Long. */
  private static @Nullable Long toLong(@Nullable Object value) {
    // The standard codec gives Integer for values that fit in 32 bits and Long otherwise, so both
    // are widened here. Null stays null. Anything that is not a Number throws ClassCastException,
    // which register turns into an error reply.
    return value == null ? null : ((Number) value).longValue();
  }

  // Sent as the list [x, y, z]; any coordinate may be null.
  public static final class Orientation {
    private @Nullable Double x;
    private @Nullable Double y;
    private @Nullable Double z;

    public @Nullable Double getX() { return x; }
    public void setX(@Nullable Double setterArg) { this.x = setterArg; }
    public @Nullable Double getY() { return y; }
    public void setY(@Nullable Double setterArg) { this.y = setterArg; }
    public @Nullable Double getZ() { return z; }
    public void setZ(@Nullable Double setterArg) { this.z = setterArg; }

    public static final class Builder {
      /**
       * build() returns this same object, so setters called on the builder after build() change
       * the object already handed out.
       */
      private final Orientation pigeonReturn = new Orientation();

      public @NonNull Builder setX(@Nullable Double setterArg) { pigeonReturn.x = setterArg; return this; }
      public @NonNull Builder setY(@Nullable Double setterArg) { pigeonReturn.y = setterArg; return this; }
      public @NonNull Builder setZ(@Nullable Double setterArg) { pigeonReturn.z = setterArg; return this; }
      public @NonNull Orientation build() { return pigeonReturn; }
    }

    @NonNull
    ArrayList<Object> toList() {
      // The field order here must match the indices fromList reads.
      return new ArrayList<>(Arrays.asList(x, y, z));
    }

    static @NonNull Orientation fromList(@NonNull List<Object> list) {
      // Expects at least three elements, each a Double or null; a shorter list throws
      // IndexOutOfBoundsException.
      return new Builder().setX((Double) list.get(0)).setY((Double) list.get(1)).setZ((Double) list.get(2)).build();
    }
  }

  // Sent as [timestampMill, heartRate, contactDetected, rrIntervals].
  public static final class HeartRateMeasurement {
    private @Nullable Long timestampMill;
    private @Nullable Long heartRate;
    private @Nullable Boolean contactDetected;
    private @Nullable List<Long> rrIntervals;

    public @Nullable Long getTimestampMill() { return timestampMill; }
    public void setTimestampMill(@Nullable Long setterArg) { this.timestampMill = setterArg; }
    public @Nullable Long getHeartRate() { return heartRate; }
    public void setHeartRate(@Nullable Long setterArg) { this.heartRate = setterArg; }
    public @Nullable Boolean getContactDetected() { return contactDetected; }
    public void setContactDetected(@Nullable Boolean setterArg) { this.contactDetected = setterArg; }
    public @Nullable List<Long> getRrIntervals() { return rrIntervals; }
    public void setRrIntervals(@Nullable List<Long> setterArg) { this.rrIntervals = setterArg; }

    @NonNull
    ArrayList<Object> toList() {
      return new ArrayList<>(Arrays.asList(timestampMill, heartRate, contactDetected, rrIntervals));
    }

    static @NonNull HeartRateMeasurement fromList(@NonNull List<Object> list) {
      HeartRateMeasurement pigeonResult = new HeartRateMeasurement();
      // Integer fields pass through toLong, so a Dart int of either size decodes; the boolean and
      // the list are cast as they come.
      pigeonResult.setTimestampMill(toLong(list.get(0)));
      pigeonResult.setHeartRate(toLong(list.get(1)));
      pigeonResult.setContactDetected((Boolean) list.get(2));
      pigeonResult.setRrIntervals((List<Long>) list.get(3));
      return pigeonResult;
    }
  }

  // Seven fields in list order: latitude, longitude, altitude, accuracy, bearing, speed, timeMs.
  // The Builder covers only the first four.
  public static final class Position {
    private @Nullable Double latitude;
    private @Nullable Double longitude;
    private @Nullable Double altitude;
    private @Nullable Double accuracy;
    private @Nullable Double bearing;
    private @Nullable Double speed;
    private @Nullable Long timeMs;

    public @Nullable Double getLatitude() { return latitude; }
    public void setLatitude(@Nullable Double setterArg) { this.latitude = setterArg; }
    public @Nullable Double getLongitude() { return longitude; }
    public void setLongitude(@Nullable Double setterArg) { this.longitude = setterArg; }
    public @Nullable Double getAltitude() { return altitude; }
    public void setAltitude(@Nullable Double setterArg) { this.altitude = setterArg; }
    public @Nullable Double getAccuracy() { return accuracy; }
    public void setAccuracy(@Nullable Double setterArg) { this.accuracy = setterArg; }
    public @Nullable Double getBearing() { return bearing; }
    public void setBearing(@Nullable Double setterArg) { this.bearing = setterArg; }
    public @Nullable Double getSpeed() { return speed; }
    public void setSpeed(@Nullable Double setterArg) { this.speed = setterArg; }
    public @Nullable Long getTimeMs() { return timeMs; }
    public void setTimeMs(@Nullable Long setterArg) { this.timeMs = setterArg; }

    public static final class Builder {
      private final Position pigeonReturn = new Position();

      public @NonNull Builder setLatitude(@Nullable Double setterArg) { pigeonReturn.latitude = setterArg; return this; }
      public @NonNull Builder setLongitude(@Nullable Double setterArg) { pigeonReturn.longitude = setterArg; return this; }
      public @NonNull Builder setAltitude(@Nullable Double setterArg) { pigeonReturn.altitude = setterArg; return this; }
      public @NonNull Builder setAccuracy(@Nullable Double setterArg) { pigeonReturn.accuracy = setterArg; return this; }
      public @NonNull Position build() { return pigeonReturn; }
    }

    @NonNull
    ArrayList<Object> toList() {
      return new ArrayList<>(Arrays.asList(latitude, longitude, altitude, accuracy, bearing, speed, timeMs));
    }

    static @NonNull Position fromList(@NonNull List<Object> list) {
      // The Builder sets elements 0 to 3, and the setters below read 4 to 6, so all seven are
      // taken.
      Position pigeonResult = new Builder().setLatitude((Double) list.get(0)).setLongitude((Double) list.get(1))
          .setAltitude((Double) list.get(2)).setAccuracy((Double) list.get(3)).build();
      pigeonResult.setBearing((Double) list.get(4));
      pigeonResult.setSpeed((Double) list.get(5));
      pigeonResult.setTimeMs(toLong(list.get(6)));
      return pigeonResult;
    }
  }

  // Only decoded here: it has no toList, so SensorApi methods take it as an argument but none
  // returns it.
  public static final class SportWear {
    private @Nullable String address;
    private @Nullable String name;
    private @Nullable Long batteryLevel;
    private @Nullable Long rssi;

    public @Nullable String getAddress() { return address; }
    public void setAddress(@Nullable String setterArg) { this.address = setterArg; }
    public @Nullable String getName() { return name; }
    public void setName(@Nullable String setterArg) { this.name = setterArg; }
    public @Nullable Long getBatteryLevel() { return batteryLevel; }
    public void setBatteryLevel(@Nullable Long setterArg) { this.batteryLevel = setterArg; }
    public @Nullable Long getRssi() { return rssi; }
    public void setRssi(@Nullable Long setterArg) { this.rssi = setterArg; }

    static @NonNull SportWear fromList(@NonNull List<Object> list) {
      // Elements come in the order address, name, batteryLevel, rssi; the last two go through
      // toLong.
      SportWear pigeonResult = new SportWear();
      pigeonResult.setAddress((String) list.get(0));
      pigeonResult.setName((String) list.get(1));
      pigeonResult.setBatteryLevel(toLong(list.get(2)));
      pigeonResult.setRssi(toLong(list.get(3)));
      return pigeonResult;
    }
  }

  // Carries an answer that may come later than the call; through register, either outcome becomes
  // one reply.
  public interface Result<T> {
    void success(T result);

    void error(@NonNull Throwable error);
  }

  /** One handler per API method: the arguments come in, the answer goes back through the result. */
  private interface Handler {
    /**
     * Receives the decoded argument list; an exception thrown here is caught by register and
     * replied as an error.
     */
    void handle(@NonNull List<Object> args, @NonNull Result<Object> result);
  }

  /** Generated interface from Pigeon that represents a handler of messages from Flutter. */
  public interface SensorApi {
    void toGenAllClass(@NonNull Orientation orientation, @NonNull HeartRateMeasurement hrm, @NonNull Position position);

    void locationStart(@NonNull Long minTimeMs, @NonNull Double minDistanceM);

    void locationStop();

    @NonNull Boolean isLocationServiceOpen();

    @NonNull Double getXDPI();

    @NonNull Double getYDPI();

    /**
     * Methods taking a Result answer when they call it; the others answer as soon as they return.
     */
    void getCurrentPosition(@NonNull Boolean force, @NonNull Result<Position> result);

    void sportWearScanStart();

    void sportWearScanStop();

    void askEnableBluetooth(@NonNull Result<Boolean> result);

    void sportWearConnect(@NonNull SportWear wear, @NonNull Result<Void> result);

    void sportWearDisconnect(@NonNull SportWear wear, @NonNull Result<Void> result);

    /** The codec used by SensorApi. */
    static @NonNull MessageCodec<Object> getCodec() {
      // The standard codec carries only basic values, lists and maps, which is why the data
      // classes cross as lists of their fields.
      return StandardMessageCodec.INSTANCE;
    }

    /** Sets up an instance of `SensorApi` to handle messages through the `binaryMessenger`; null removes it. */
    static void setup(@NonNull BinaryMessenger binaryMessenger, @Nullable SensorApi api) {
      // Each method gets a channel of its own. With a null api every registration below clears its
      // handler before any lambda can run, so the lambdas never see a null api.
      register(binaryMessenger, "toGenAllClass", api, (args, result) -> {
        // The three data classes arrive as nested lists at argument positions 0, 1 and 2.
        api.toGenAllClass(Orientation.fromList((List<Object>) args.get(0)),
            HeartRateMeasurement.fromList((List<Object>) args.get(1)), Position.fromList((List<Object>) args.get(2)));
        // A void method answers [null] once it returns; if it throws, the error list is sent
        // instead.
        result.success(null);
      });
      register(binaryMessenger, "locationStart", api, (args, result) -> {
        // Position 0, the minimum time, is widened to Long; position 1 must already be a Double.
        api.locationStart(toLong(args.get(0)), (Double) args.get(1));
        result.success(null);
      });
      register(binaryMessenger, "locationStop", api, (args, result) -> {
        api.locationStop();
        result.success(null);
      });
      // Synchronous getters reply with their value directly, so true goes back as [true].
      register(binaryMessenger, "isLocationServiceOpen", api, (args, result) -> result.success(api.isLocationServiceOpen()));
      register(binaryMessenger, "getXDPI", api, (args, result) -> result.success(api.getXDPI()));
      register(binaryMessenger, "getYDPI", api, (args, result) -> result.success(api.getYDPI()));
      register(binaryMessenger, "getCurrentPosition", api, (args, result) ->
          api.getCurrentPosition((Boolean) args.get(0), new Result<Position>() {
            public void success(Position position) { result.success(position == null ? null : position.toList()); }
            public void error(@NonNull Throwable error) { result.error(error); }
          }));
      register(binaryMessenger, "sportWearScanStart", api, (args, result) -> {
        api.sportWearScanStart();
        result.success(null);
      });
      register(binaryMessenger, "sportWearScanStop", api, (args, result) -> {
        api.sportWearScanStop();
        result.success(null);
      });
      // The raw cast passes the Object result where a typed one is expected; with generics erased
      // it is the same object at run time.
      register(binaryMessenger, "askEnableBluetooth", api, (args, result) -> api.askEnableBluetooth((Result) result));
      register(binaryMessenger, "sportWearConnect", api, (args, result) ->
          api.sportWearConnect(SportWear.fromList((List<Object>) args.get(0)), (Result) result));
      register(binaryMessenger, "sportWearDisconnect", api, (args, result) ->
          api.sportWearDisconnect(SportWear.fromList((List<Object>) args.get(0)), (Result) result));
    }
  }

  /**
   * The channel of one method: the message is the argument list; the reply is a one-element list holding
   * the answer, or the error list when the call throws or its result gets an error.
   */
  private static void register(@NonNull BinaryMessenger binaryMessenger, @NonNull String method,
                               @Nullable SensorApi api, @NonNull Handler handler) {
    // For getXDPI the name is dev.flutter.pigeon.SensorApi.getXDPI.
    BasicMessageChannel<Object> channel =
        new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.SensorApi." + method, SensorApi.getCodec());
    if (api == null) {
      channel.setMessageHandler(null);
      return;
    }
    // Every message gets a result of its own, bound to that message's reply.
    channel.setMessageHandler((message, reply) -> {
      Result<Object> result = new Result<Object>() {
        // The answer is wrapped in a one-element list, so even a null answer is sent as a list,
        // [null].
        public void success(Object answer) { reply.reply(new ArrayList<>(Arrays.asList(answer))); }
        public void error(@NonNull Throwable error) { reply.reply(wrapError(error)); }
      };
      try {
        // A null message reaches the handler as a null list. Handlers that never read args still
        // answer normally; the others throw and reply with an error.
        handler.handle((List<Object>) message, result);
      } catch (Throwable exception) {
        result.error(exception);
      }
    });
  }
}
