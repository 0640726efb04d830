package com.google.android.m4b.maps.bi;

import com.google.android.m4b.maps.model.LatLng;

import java.util.Locale;

/**
 * x and y are package-visible so IntPoint can read them; z is private.
 */
public final class IntPoint3D
  implements Comparable
{
  int x;
  int y;
  private int z;

  /**
   * Orders by x, then y, then z.
   */
  public final int compareTo(Object paramObject)
  {
    IntPoint3D localIntPoint3D = (IntPoint3D)paramObject;
    if (this.x == localIntPoint3D.x)
    {
      if (this.y == localIntPoint3D.y)
        return this.z - localIntPoint3D.z;
      return this.y - localIntPoint3D.y;
    }
    return this.x - localIntPoint3D.x;
  }

  public IntPoint3D()
  {
    this(0, 0, 0);
  }

  public IntPoint3D(IntPoint3D paramIntPoint3D)
  {
    this(paramIntPoint3D.x, paramIntPoint3D.y, paramIntPoint3D.z);
  }

  public IntPoint3D(IntPoint paramIntPoint, int paramInt)
  {
    this(paramIntPoint.x, paramIntPoint.y, paramInt);
  }

  public IntPoint3D(int paramInt1, int paramInt2, int paramInt3)
  {
    this.x = paramInt1;
    this.y = paramInt2;
    this.z = paramInt3;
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

  public final void setZ(int paramInt)
  {
    this.z = paramInt;
  }

  public final void copyFrom(IntPoint3D paramIntPoint3D)
  {
    setXYZ(paramIntPoint3D.x, paramIntPoint3D.y, paramIntPoint3D.z);
  }

  public final void setFromPoint(IntPoint paramIntPoint, int paramInt)
  {
    setXYZ(paramIntPoint.x, paramIntPoint.y, paramInt);
  }

  public final void setXYZ(int paramInt1, int paramInt2, int paramInt3)
  {
    this.x = paramInt1;
    this.y = paramInt2;
    this.z = paramInt3;
  }

  public IntPoint3D(LatLng paramLatLng, int paramInt)
  {
    this(Projection.longitudeToX(paramLatLng.longitude), Projection.latitudeToY(paramLatLng.latitude), paramInt);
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

  public final double getMercatorY()
  {
    return Projection.latitudeToMercatorY(Projection.yToLatitude(this.y));
  }

  /**
   * Each square is taken in float to avoid int overflow.
   */
  public final float length()
  {
    return (float)Math.sqrt((float)this.x * this.x + (float)this.y * this.y + (float)this.z * this.z);
  }

  public final float distance(IntPoint3D paramIntPoint3D)
  {
    float f1 = this.x - paramIntPoint3D.x;
    float f2 = this.y - paramIntPoint3D.y;
    float f3 = this.z - paramIntPoint3D.z;
    return (float)Math.sqrt(f1 * f1 + f2 * f2 + f3 * f3);
  }

  public final IntPoint3D minus(IntPoint3D paramIntPoint3D)
  {
    return new IntPoint3D(this.x - paramIntPoint3D.x, this.y - paramIntPoint3D.y, this.z - paramIntPoint3D.z);
  }

  /**
   * The products are formed in long and cast back to int, which keeps the low 32 bits. For
   * example, (1, 0, 0) cross (0, 1, 0) gives (0, 0, 1).
   */
  public final IntPoint3D cross(IntPoint3D paramIntPoint3D)
  {
    IntPoint3D localIntPoint3D = new IntPoint3D();
    long l1 = this.x;
    long l2 = this.y;
    long l3 = this.z;
    long l4 = paramIntPoint3D.x;
    long l5 = paramIntPoint3D.y;
    long l6 = paramIntPoint3D.z;
    localIntPoint3D.x = (int)(l2 * l6 - l3 * l5);
    localIntPoint3D.y = (int)(l3 * l4 - l6 * l1);
    localIntPoint3D.z = (int)(l1 * l5 - l2 * l4);
    return localIntPoint3D;
  }

  /**
   * Only x is wrapped; y and z are copied unchanged.
   */
  public final void convertXInto(IntPoint3D paramIntPoint3D)
  {
    paramIntPoint3D.x = Projection.wrapX(this.x);
    paramIntPoint3D.y = this.y;
    paramIntPoint3D.z = this.z;
  }

  public final String toString()
  {
    int i = this.x;
    int j = this.y;
    int k = this.z;
    return "(" + i + "," + j + "," + k + ")";
  }

  public final String toCoordinateString()
  {
    Object[] arrayOfObject = new Object[3];
    arrayOfObject[0] = Double.valueOf(Projection.yToLatitude(this.y));
    arrayOfObject[1] = Double.valueOf(Projection.xToLongitude(this.x));
    arrayOfObject[2] = Integer.valueOf(this.z);
    // Locale.US keeps '.' as the decimal point, and %f prints six decimals, e.g.
    // "37.422000,-122.084000,0".
    return String.format(Locale.US, "%f,%f,%d", arrayOfObject);
  }

  /**
   * All three coordinates must match, and an IntPoint is never equal.
   */
  public final boolean equals(Object paramObject)
  {
    boolean bool = true;
    if (paramObject != this)
    {
      if (!(paramObject instanceof IntPoint3D))
      {
        bool = false;
      }
      else
      {
        IntPoint3D localIntPoint3D = (IntPoint3D)paramObject;
        if ((this.x != localIntPoint3D.x) || (this.y != localIntPoint3D.y) || (this.z != localIntPoint3D.z))
          bool = false;
      }
    }
    return bool;
  }

  // Jenkins-style mix of the three coordinates.
  public final int hashCode()
  {
    int i = this.x;
    int j = this.y;
    // With z = 0 this gives the same hash as IntPoint for the same x and y.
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

  public static void addInto(IntPoint3D paramIntPoint3D1, IntPoint3D paramIntPoint3D2, IntPoint3D paramIntPoint3D3)
  {
    paramIntPoint3D3.x = (paramIntPoint3D1.x + paramIntPoint3D2.x);
    paramIntPoint3D3.y = (paramIntPoint3D1.y + paramIntPoint3D2.y);
    paramIntPoint3D3.z = (paramIntPoint3D1.z + paramIntPoint3D2.z);
  }

  public static void subtractInto(IntPoint3D paramIntPoint3D1, IntPoint3D paramIntPoint3D2, IntPoint3D paramIntPoint3D3)
  {
    paramIntPoint3D3.x = (paramIntPoint3D1.x - paramIntPoint3D2.x);
    paramIntPoint3D3.y = (paramIntPoint3D1.y - paramIntPoint3D2.y);
    paramIntPoint3D3.z = (paramIntPoint3D1.z - paramIntPoint3D2.z);
  }

  /**
   * Unlike IntPoint.scaleInto, this sets the length to paramFloat. A zero vector yields NaN, which
   * casts to 0 on every axis.
   */
  public static void scaleInto(IntPoint3D paramIntPoint3D1, float paramFloat, IntPoint3D paramIntPoint3D2)
  {
    float f = paramIntPoint3D1.length();
    paramIntPoint3D2.x = (int)(paramIntPoint3D1.x * paramFloat / f);
    paramIntPoint3D2.y = (int)(paramIntPoint3D1.y * paramFloat / f);
    paramIntPoint3D2.z = (int)(paramIntPoint3D1.z * paramFloat / f);
  }

  public static float dot(IntPoint3D paramIntPoint3D1, IntPoint3D paramIntPoint3D2)
  {
    return (float)paramIntPoint3D1.x * paramIntPoint3D2.x + (float)paramIntPoint3D1.y * paramIntPoint3D2.y + (float)paramIntPoint3D1.z * paramIntPoint3D2.z;
  }

  public static void interpolateInto(IntPoint3D paramIntPoint3D1, IntPoint3D paramIntPoint3D2, float paramFloat, IntPoint3D paramIntPoint3D3)
  {
    // The offsets truncate toward zero. The output may be either input because each axis reads
    // only its own coordinates.
    paramIntPoint3D3.x = ((int)((paramIntPoint3D2.x - paramIntPoint3D1.x) * paramFloat) + paramIntPoint3D1.x);
    paramIntPoint3D3.y = ((int)((paramIntPoint3D2.y - paramIntPoint3D1.y) * paramFloat) + paramIntPoint3D1.y);
    paramIntPoint3D3.z = ((int)((paramIntPoint3D2.z - paramIntPoint3D1.z) * paramFloat) + paramIntPoint3D1.z);
  }

  public static float projectionFactor(IntPoint3D paramIntPoint3D1, IntPoint3D paramIntPoint3D2, IntPoint3D paramIntPoint3D3)
  {
    float f1 = paramIntPoint3D2.x - paramIntPoint3D1.x;
    float f2 = paramIntPoint3D2.y - paramIntPoint3D1.y;
    float f3 = paramIntPoint3D2.z - paramIntPoint3D1.z;
    float f4 = paramIntPoint3D3.x - paramIntPoint3D1.x;
    float f5 = paramIntPoint3D3.y - paramIntPoint3D1.y;
    float f6 = paramIntPoint3D3.z - paramIntPoint3D1.z;
    // 0 at the first point and 1 at the second. Coincident first and second points divide by zero.
    float f7 = (f4 * f1 + f5 * f2 + f6 * f3) / (f1 * f1 + f2 * f2 + f3 * f3);
    return f7;
  }
}
