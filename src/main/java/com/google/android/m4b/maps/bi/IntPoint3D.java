/*
 * Holds a mutable integer 3D point whose x and y live in the same projected map space as IntPoint,
 * with z as a separate third axis. Conversion to and from LatLng goes through Projection and
 * touches only x and y, with z carried alongside unchanged. The vector helpers follow IntPoint's
 * pattern: instance methods return new points and static "Into" methods write into a caller's
 * point. equals, hashCode and compareTo all use x, y and z together.
 */
package com.google.android.m4b.maps.bi;

import com.google.android.m4b.maps.model.LatLng;

import java.util.Locale;

public final class IntPoint3D
  implements Comparable
{
  int x;
  int y;
  /**
   * x and y are package-visible, and IntPoint reads them directly. z is reached from outside only
   * through getZ and setZ.
   */
  private int z;

  /**
   * Orders by x, then y, then z.
   */
  public final int compareTo(Object other)
  {
    IntPoint3D otherPoint = (IntPoint3D)other;
    if (this.x == otherPoint.x)
    {
      if (this.y == otherPoint.y)
        return this.z - otherPoint.z;
      return this.y - otherPoint.y;
    }
    return this.x - otherPoint.x;
  }

  public IntPoint3D()
  {
    this(0, 0, 0);
  }

  public IntPoint3D(IntPoint3D other)
  {
    this(other.x, other.y, other.z);
  }

  public IntPoint3D(IntPoint point, int z)
  {
    this(point.x, point.y, z);
  }

  public IntPoint3D(int x, int y, int z)
  {
    this.x = x;
    this.y = y;
    this.z = z;
  }

  public final int getX()
  {
    return this.x;
  }

  public final int getY()
  {
    return this.y;
  }

  public final int getZ()
  {
    return this.z;
  }

  public final void setZ(int z)
  {
    this.z = z;
  }

  public final void copyFrom(IntPoint3D other)
  {
    setXYZ(other.x, other.y, other.z);
  }

  public final void setFromPoint(IntPoint point, int z)
  {
    setXYZ(point.x, point.y, z);
  }

  public final void setXYZ(int x, int y, int z)
  {
    this.x = x;
    this.y = y;
    this.z = z;
  }

  public IntPoint3D(LatLng latLng, int z)
  {
    this(Projection.longitudeToX(latLng.longitude), Projection.latitudeToY(latLng.latitude), z);
  }

  public final double getLatitude()
  {
    return Projection.yToLatitude(this.y);
  }

  public final double getLongitude()
  {
    return Projection.xToLongitude(this.x);
  }

  public final IntPoint toIntPoint()
  {
    return new IntPoint(this.x, this.y);
  }

  /**
   * Converts y to latitude first, then to Mercator Y, ignoring z.
   */
  public final double getMercatorY()
  {
    return Projection.latitudeToMercatorY(Projection.yToLatitude(this.y));
  }

  public final float length()
  {
    // Squares in float across all three axes, so large coordinates don't overflow int.
    return (float)Math.sqrt((float)this.x * this.x + (float)this.y * this.y + (float)this.z * this.z);
  }

  public final float distance(IntPoint3D other)
  {
    float dx = this.x - other.x;
    float dy = this.y - other.y;
    float dz = this.z - other.z;
    return (float)Math.sqrt(dx * dx + dy * dy + dz * dz);
  }

  public final IntPoint3D minus(IntPoint3D other)
  {
    return new IntPoint3D(this.x - other.x, this.y - other.y, this.z - other.z);
  }

  /**
   * Multiplies in long, then keeps only the low 32 bits of each component. (1,0,0) crossed with
   * (0,1,0) gives (0,0,1).
   */
  public final IntPoint3D cross(IntPoint3D other)
  {
    IntPoint3D result = new IntPoint3D();
    long x1 = this.x;
    long y1 = this.y;
    long z1 = this.z;
    long x2 = other.x;
    long y2 = other.y;
    long z2 = other.z;
    result.x = (int)(y1 * z2 - z1 * y2);
    result.y = (int)(z1 * x2 - z2 * x1);
    result.z = (int)(x1 * y2 - y1 * x2);
    return result;
  }

  /**
   * Wraps x only. y and z are copied unchanged.
   */
  public final void convertXInto(IntPoint3D out)
  {
    out.x = Projection.wrapX(this.x);
    out.y = this.y;
    out.z = this.z;
  }

  public final String toString()
  {
    int x = this.x;
    int y = this.y;
    int z = this.z;
    return "(" + x + "," + y + "," + z + ")";
  }

  /**
   * Prints latitude, longitude and z, in that order, with six decimals. Locale.US keeps the
   * decimal separator a period, as in "37.422000,-122.084000,5".
   */
  public final String toCoordinateString()
  {
    Object[] args = new Object[3];
    args[0] = Double.valueOf(Projection.yToLatitude(this.y));
    args[1] = Double.valueOf(Projection.xToLongitude(this.x));
    args[2] = Integer.valueOf(this.z);
    return String.format(Locale.US, "%f,%f,%d", args);
  }

  public final boolean equals(Object other)
  {
    boolean equal = true;
    if (other != this)
    {
      if (!(other instanceof IntPoint3D))
      {
        equal = false;
      }
      else
      {
        IntPoint3D otherPoint = (IntPoint3D)other;
        if ((this.x != otherPoint.x) || (this.y != otherPoint.y) || (this.z != otherPoint.z))
          equal = false;
      }
    }
    return equal;
  }

  // Jenkins-style mix of the three coordinates.
  public final int hashCode()
  {
    int i = this.x;
    int j = this.y;
    int k = this.z;
    i = i - j - k ^ k >> 13;
    j = j - k - i ^ i << 8;
    k = k - i - j ^ j >> 13;
    i = i - j - k ^ k >> 12;
    j = j - k - i ^ i << 16;
    k = k - i - j ^ j >> 5;
    i = i - j - k ^ k >> 3;
    j = j - k - i ^ i << 10;
    k = k - i - j ^ j >> 15;
    return k;
  }

  public static void addInto(IntPoint3D p1, IntPoint3D p2, IntPoint3D out)
  {
    out.x = (p1.x + p2.x);
    out.y = (p1.y + p2.y);
    out.z = (p1.z + p2.z);
  }

  public static void subtractInto(IntPoint3D p1, IntPoint3D p2, IntPoint3D out)
  {
    out.x = (p1.x - p2.x);
    out.y = (p1.y - p2.y);
    out.z = (p1.z - p2.z);
  }

  /**
   * Unlike IntPoint.scaleInto, this sets the length to targetLength. A zero vector yields NaN, which
   * casts to 0 on every axis.
   */
  public static void scaleInto(IntPoint3D vector, float targetLength, IntPoint3D out)
  {
    float currentLength = vector.length();
    out.x = (int)(vector.x * targetLength / currentLength);
    out.y = (int)(vector.y * targetLength / currentLength);
    out.z = (int)(vector.z * targetLength / currentLength);
  }

  public static float dot(IntPoint3D p1, IntPoint3D p2)
  {
    return (float)p1.x * p2.x + (float)p1.y * p2.y + (float)p1.z * p2.z;
  }

  /**
   * Each axis truncates its offset toward zero. out may be either input, because each axis reads
   * only its own fields.
   */
  public static void interpolateInto(IntPoint3D p1, IntPoint3D p2, float factor, IntPoint3D out)
  {
    out.x = ((int)((p2.x - p1.x) * factor) + p1.x);
    out.y = ((int)((p2.y - p1.y) * factor) + p1.y);
    out.z = ((int)((p2.z - p1.z) * factor) + p1.z);
  }

  /**
   * Gives 0 at p1 and 1 at p2 along the 3D direction from p1 to p2. Equal p1 and p2 give NaN.
   */
  public static float projectionFactor(IntPoint3D p1, IntPoint3D p2, IntPoint3D p3)
  {
    float dx12 = p2.x - p1.x;
    float dy12 = p2.y - p1.y;
    float dz12 = p2.z - p1.z;
    float dx13 = p3.x - p1.x;
    float dy13 = p3.y - p1.y;
    float dz13 = p3.z - p1.z;
    float factor = (dx13 * dx12 + dy13 * dy12 + dz13 * dz12) / (dx12 * dx12 + dy12 * dy12 + dz12 * dz12);
    return factor;
  }
}
