/*
 * Outgoing packet of type 46 that carries a position. Latitude and longitude pass through
 * GeoUtils.normalizeCoordinate at construction, while altitude is kept as given. buildFields
 * writes the three doubles as 64-bit patterns under tags 1-3, and locationStatus under tag 4.
 */
package ru.calbeto.connection.packet;

import java.util.Vector;

import ru.calbeto.app.BinaryUtils;
import ru.calbeto.location.GeoUtils;

public final class GeoPoint extends Packet implements TypedPacket {
   private double normalizedLatitude;
   private double normalizedLongitude;
   private double altitude;
   // the fifth argument of PositionListener.onPositionChanged (bearing in whole degrees)
   public int locationStatus;
   private static byte latitudeTag = 1;
   private static byte longitudeTag = 2;
   private static byte altitudeTag = 3;
   private static byte locationStatusTag = 4;

   public GeoPoint(double latitude, double longitude, double altitude) {
      this.type = 46;
      this.normalizedLatitude = GeoUtils.normalizeCoordinate(latitude);
      this.normalizedLongitude = GeoUtils.normalizeCoordinate(longitude);
      this.altitude = altitude;
   }

   @Override
   protected final Vector buildFields() {
      Vector fields = super.buildFields();
      // doubleToLongBits keeps the exact value and collapses every NaN to one canonical bit
      // pattern.
      fields.addElement(BinaryUtils.packLongField(latitudeTag, Double.doubleToLongBits(this.normalizedLatitude)));
      fields.addElement(BinaryUtils.packLongField(longitudeTag, Double.doubleToLongBits(this.normalizedLongitude)));
      fields.addElement(BinaryUtils.packLongField(altitudeTag, Double.doubleToLongBits(this.altitude)));
      fields.addElement(BinaryUtils.packIntField(locationStatusTag, this.locationStatus));
      return fields;
   }
}
