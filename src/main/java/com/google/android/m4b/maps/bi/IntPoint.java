package com.google.android.m4b.maps.bi;

import com.google.android.m4b.maps.model.LatLng;

import java.io.DataInput;
import java.io.IOException;

/**
 * Mutable integer point. Fields are package-visible and feed equals, hashCode and compareTo, so a
 * point must not change while it is a key in a hash or sorted collection.
 */
public final class IntPoint
  implements Comparable
{
  int x;
  int y;

  /**
   * Orders by x, then by y, which matches equals: a result of 0 means both coordinates are equal.
   */
  public final int compareTo(Object paramObject)
  {
    IntPoint localIntPoint = (IntPoint)paramObject;
    if (this.x == localIntPoint.x)
      return this.y - localIntPoint.y;
    return this.x - localIntPoint.x;
  }

  public IntPoint()
  {
    this(0, 0);
  }

  public IntPoint(IntPoint paramIntPoint)
  {
    this(paramIntPoint.x, paramIntPoint.y);
  }

  public IntPoint(int paramInt1, int paramInt2)
  {
    this.x = paramInt1;
    this.y = paramInt2;
  }

  public final int getX()
  {
    return this.x;
  }

  public final int getY()
  {
    return this.y;
  }

  public final void setX(int paramInt)
  {
    this.x = paramInt;
  }

  public final void setY(int paramInt)
  {
    this.y = paramInt;
  }

  public final void copyFrom(IntPoint paramIntPoint)
  {
    setXY(paramIntPoint.x, paramIntPoint.y);
  }

  /**
   * Only x and y are copied; the z of the 3D point is dropped.
   */
  public final void copyFromPoint3D(IntPoint3D paramIntPoint3D)
  {
    setXY(paramIntPoint3D.x, paramIntPoint3D.y);
  }

  public final void setXY(int paramInt1, int paramInt2)
  {
    this.x = paramInt1;
    this.y = paramInt2;
  }

  public IntPoint(LatLng paramLatLng)
  {
    this(Projection.longitudeToX(paramLatLng.longitude), Projection.latitudeToY(paramLatLng.latitude));
  }

  public final int getLatitudeE6()
  {
    // Scales degrees by 1e6 and rounds to the nearest integer, e.g. 37.4219999 becomes 37421999.9
    // and then 37422000.
    return (int)Math.round(1.0E+06D * Projection.yToLatitude(this.y));
  }

  public final double getLatitude()
  {
    return Projection.yToLatitude(this.y);
  }

  public final int getLongitudeE6()
  {
    return (int)Math.round(1.0E+06D * Projection.xToLongitude(this.x));
  }

  public final double getLongitude()
  {
    return Projection.xToLongitude(this.x);
  }

  public final LatLng toLatLng()
  {
    return new LatLng(Projection.yToLatitude(this.y), Projection.xToLongitude(this.x));
  }

  public final double getMercatorY()
  {
    return Projection.latitudeToMercatorY(Projection.yToLatitude(this.y));
  }

  // Reads two shorts, shifts them by the params' shift and adds the params' origin.
  public static IntPoint readPoint(DataInput paramDataInput, DecodeParams paramDecodeParams)
  {
    try
    {
      int i;
      int j;
      int k;
      // A negative shift is an arithmetic right shift by -shift, which keeps the sign, e.g. -8
      // with shift -2 gives -2. A non-negative shift moves left, e.g. -8 with shift 3 gives -64.
      // The origin is added afterwards. The x short is read before the y short.
      if (paramDecodeParams.shift < 0)
      {
        i = paramDataInput.readShort() >> -paramDecodeParams.shift;
        j = paramDecodeParams.originX + i;
        i = paramDataInput.readShort() >> -paramDecodeParams.shift;
        k = paramDecodeParams.originY + i;
        IntPoint localIntPoint = new IntPoint(j, k);
        return localIntPoint;
      }
      i = paramDataInput.readShort() << paramDecodeParams.shift;
      j = paramDecodeParams.originX + i;
      i = paramDataInput.readShort() << paramDecodeParams.shift;
      k = paramDecodeParams.originY + i;
      IntPoint localIntPoint = new IntPoint(j, k);
      return localIntPoint;
    }
    catch (IOException localIOException)
    {
      // The IOException leaves unchanged but unchecked, so this method needs no throws clause.
      throw rethrow(localIOException);
    }
  }

  /**
   * Point n goes to slots 2n (x) and 2n+1 (y), e.g. n = 3 fills slots 6 and 7. The array needs at
   * least 2n+2 entries.
   */
  public static void readPointInto(DataInput paramDataInput, DecodeParams paramDecodeParams, int[] paramArrayOfInt, int paramInt)
  {
    try
    {
      int i;
      if (paramDecodeParams.shift < 0)
      {
        i = paramDataInput.readShort() >> -paramDecodeParams.shift;
        paramArrayOfInt[(paramInt * 2)] = (paramDecodeParams.originX + i);
        i = paramDataInput.readShort() >> -paramDecodeParams.shift;
        paramArrayOfInt[(paramInt * 2 + 1)] = (paramDecodeParams.originY + i);
        return;
      }
      i = paramDataInput.readShort() << paramDecodeParams.shift;
      paramArrayOfInt[(paramInt * 2)] = (paramDecodeParams.originX + i);
      i = paramDataInput.readShort() << paramDecodeParams.shift;
      paramArrayOfInt[(paramInt * 2 + 1)] = (paramDecodeParams.originY + i);
    }
    catch (IOException localIOException)
    {
      throw rethrow(localIOException);
    }
  }

  /**
   * Uses the same interleaved layout as readPointInto.
   */
  public final void storeInto(int[] paramArrayOfInt, int paramInt)
  {
    paramArrayOfInt[(paramInt * 2)] = this.x;
    paramArrayOfInt[(paramInt * 2 + 1)] = this.y;
  }

  public final void setPolar(float paramFloat1, float paramFloat2)
  {
    // The angle is in degrees. x takes the sine and y the cosine, so 0 degrees points along +y,
    // e.g. radius 100 gives (0, 100). Both results truncate toward zero.
    float f = 3.1415927F * paramFloat1 / 180.0F;
    int i = (int)(paramFloat2 * Math.sin(f));
    int j = (int)(paramFloat2 * Math.cos(f));
    setXY(i, j);
  }

  public final float length()
  {
    // Each square is taken in float because an int would overflow, e.g. 50000 * 50000 is 2.5e9.
    return (float)Math.sqrt((float)this.x * this.x + (float)this.y * this.y);
  }

  public final float distance(IntPoint paramIntPoint)
  {
    float f1 = this.x - paramIntPoint.x;
    float f2 = this.y - paramIntPoint.y;
    return (float)Math.sqrt(f1 * f1 + f2 * f2);
  }

  public final float distanceSquared(IntPoint paramIntPoint)
  {
    float f1 = this.x - paramIntPoint.x;
    float f2 = this.y - paramIntPoint.y;
    return f1 * f1 + f2 * f2;
  }

  public final IntPoint plus(IntPoint paramIntPoint)
  {
    return new IntPoint(this.x + paramIntPoint.x, this.y + paramIntPoint.y);
  }

  public final IntPoint minus(IntPoint paramIntPoint)
  {
    return new IntPoint(this.x - paramIntPoint.x, this.y - paramIntPoint.y);
  }

  /**
   * A factor of 0 gives this point and 1 gives paramIntPoint. Other values extrapolate.
   */
  public final IntPoint interpolate(IntPoint paramIntPoint, float paramFloat)
  {
    IntPoint localIntPoint = new IntPoint();
    interpolateInto(this, paramIntPoint, paramFloat, localIntPoint);
    return localIntPoint;
  }

  public final boolean isValid()
  {
    return Projection.isValid(this.x, this.y);
  }

  public final void convertInto(IntPoint paramIntPoint)
  {
    paramIntPoint.x = Projection.wrapX(this.x);
    paramIntPoint.y = Projection.clampY(this.y);
  }

  public final void clampInto(IntPoint paramIntPoint, float paramFloat1, float paramFloat2)
  {
    paramIntPoint.x = Projection.wrapX(this.x);
    // The bound is 2^29 minus half of paramFloat2 converted through unitsPerPixel and rounded up,
    // e.g. 1024 units per pixel and 200 give 536870912 - 102400. A negative bound is raised to 0,
    // which pins y to 0.
    int i = 536870912 - (int)Math.ceil(0.5F * paramFloat2 * Projection.unitsPerPixel(paramFloat1));
    if (i < 0)
      i = 0;
    if (this.y > i)
      paramIntPoint.y = i;
    else if (this.y < -i)
      paramIntPoint.y = (-i);
    else
      paramIntPoint.y = this.y;
  }

  /**
   * Only x is wrapped; y is copied without clamping.
   */
  public final void convertXInto(IntPoint paramIntPoint)
  {
    paramIntPoint.x = Projection.wrapX(this.x);
    paramIntPoint.y = this.y;
  }

  public final IntPoint rotateAround(IntPoint paramIntPoint, double paramDouble)
  {
    IntPoint localIntPoint1 = minus(paramIntPoint);
    double d = Math.toRadians(paramDouble);
    // Rotates the offset from paramIntPoint by paramDouble degrees and rounds to the nearest
    // integer, e.g. offset (100, 0) at 90 degrees becomes (0, 100).
    int i = (int)Math.round(localIntPoint1.x * Math.cos(-d) + localIntPoint1.y * Math.sin(-d));
    int j = (int)Math.round(localIntPoint1.y * Math.cos(-d) - localIntPoint1.x * Math.sin(-d));
    IntPoint localIntPoint2 = new IntPoint(i, j);
    return paramIntPoint.plus(localIntPoint2);
  }

  public final String toString()
  {
    int i = this.x;
    int j = this.y;
    return "(" + i + "," + j + ")";
  }

  /**
   * Only another IntPoint with the same x and y is equal. An IntPoint3D never is.
   */
  public final boolean equals(Object paramObject)
  {
    boolean bool = true;
    if (paramObject != this)
    {
      if (!(paramObject instanceof IntPoint))
      {
        bool = false;
      }
      else
      {
        IntPoint localIntPoint = (IntPoint)paramObject;
        if ((this.x != localIntPoint.x) || (this.y != localIntPoint.y))
          bool = false;
      }
    }
    return bool;
  }

  // Jenkins-style mix of the two coordinates with a zero third value.
  public final int hashCode()
  {
    int i = this.x;
    int j = this.y;
    // The zero third value makes this give the same hash as IntPoint3D with z = 0.
    int k = 0;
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

  // Returns -1, 0 or 1 depending on the sign of the cross product.
  public static int orientation(IntPoint paramIntPoint1, IntPoint paramIntPoint2, IntPoint paramIntPoint3)
  {
    long l1 = paramIntPoint3.x;
    long l2 = paramIntPoint3.y;
    long l3 = paramIntPoint1.x;
    long l4 = paramIntPoint2.y;
    long l5 = paramIntPoint3.y;
    long l6 = paramIntPoint1.y;
    long l7 = paramIntPoint3.x;
    long l8 = paramIntPoint2.x;
    // The products are formed in long so that differences of int coordinates cannot overflow.
    long l9 = (l1 - l3) * (l2 - l4) - (l5 - l6) * (l7 - l8);
    // l9 >> 63 is -1 for a negative value and 0 otherwise. OR-ing in 1 for a nonzero value gives
    // -1, 0 or 1.
    int i = (int)(l9 >> 63 | (l9 != 0L ? 1 : 0));
    return i;
  }

  /**
   * Tests closed segments p1-p2 and p3-p4; touching at an endpoint counts as intersecting.
   */
  public static boolean segmentsIntersect(IntPoint paramIntPoint1, IntPoint paramIntPoint2, IntPoint paramIntPoint3, IntPoint paramIntPoint4)
  {
    int i = paramIntPoint2.x - paramIntPoint1.x;
    int j = paramIntPoint2.y - paramIntPoint1.y;
    int k = paramIntPoint4.x - paramIntPoint3.x;
    int m = paramIntPoint4.y - paramIntPoint3.y;
    int n = paramIntPoint3.x - paramIntPoint1.x;
    int i1 = paramIntPoint3.y - paramIntPoint1.y;
    long l1 = (long)k * j - (long)m * i;
    // Zero means the directions are parallel or a segment has zero length.
    if (l1 == 0L)
    {
      if ((n == 0) && (i1 == 0))
        return true;
      // Parallel but not on one line, so the segments cannot meet.
      if ((long)n * j - (long)i1 * i != 0L)
        return false;
      if ((i == 0) && (j == 0))
        return isCollinearBetween(paramIntPoint3, paramIntPoint4, paramIntPoint1);
      if ((k == 0) && (m == 0))
        return isCollinearBetween(paramIntPoint1, paramIntPoint2, paramIntPoint3);
      // Collinearity is established by this point, so a projection check on each endpoint is
      // enough.
      return (isOnSegment(paramIntPoint1, paramIntPoint2, paramIntPoint3)) || (isOnSegment(paramIntPoint1, paramIntPoint2, paramIntPoint4)) || (isOnSegment(paramIntPoint3, paramIntPoint4, paramIntPoint1)) || (isOnSegment(paramIntPoint3, paramIntPoint4, paramIntPoint2));
    }
    // Both segment parameters must lie in [0, 1]. The bounds are inclusive so that endpoint
    // contacts count.
    double d1 = (double)((long)i * i1 + (long)-n * j) / l1;
    if ((d1 < 0.0D) || (d1 > 1.0D))
      return false;
    double d2 = (double)((long)n * m - (long)k * i1) / -l1;
    if ((d2 < 0.0D) || (d2 > 1.0D))
      return false;
    return true;
  }

  /**
   * Intersects the infinite line through p1 and p2 with segment p3-p4. The point goes into
   * paramIntPoint5 only when true is returned.
   */
  public static boolean segmentIntersection(IntPoint paramIntPoint1, IntPoint paramIntPoint2, IntPoint paramIntPoint3, IntPoint paramIntPoint4, IntPoint paramIntPoint5)
  {
    long l1 = paramIntPoint1.y - paramIntPoint2.y;
    long l2 = paramIntPoint2.x - paramIntPoint1.x;
    long l3 = (paramIntPoint4.x - paramIntPoint3.x) * l1 + (paramIntPoint4.y - paramIntPoint3.y) * l2;
    if (l3 == 0L)
    {
      // When parallel, p3 or p4 is reported only if it lies on the line through p1 and p2.
      if (orientation(paramIntPoint1, paramIntPoint2, paramIntPoint3) == 0)
      {
        paramIntPoint5.copyFrom(paramIntPoint3);
        return true;
      }
      if (orientation(paramIntPoint1, paramIntPoint2, paramIntPoint4) == 0)
      {
        paramIntPoint5.copyFrom(paramIntPoint4);
        return true;
      }
      return false;
    }
    long l4 = (paramIntPoint1.x - paramIntPoint3.x) * l1;
    double d = (double)(l2 * (paramIntPoint1.y - paramIntPoint3.y) + l4) / l3;
    if ((d < 0.0D) || (d > 1.0D))
      return false;
    // The coordinates truncate toward zero.
    paramIntPoint5.x = (int)(paramIntPoint3.x + (paramIntPoint4.x - paramIntPoint3.x) * d);
    paramIntPoint5.y = (int)(d * (paramIntPoint4.y - paramIntPoint3.y) + (double)paramIntPoint3.y);
    return true;
  }

  public static boolean isRightOfLine(IntPoint paramIntPoint1, IntPoint paramIntPoint2, IntPoint paramIntPoint3)
  {
    int i = paramIntPoint1.x;
    int j = paramIntPoint1.y;
    int k = paramIntPoint2.x;
    int m = paramIntPoint2.y;
    int n = paramIntPoint3.x;
    int i1 = paramIntPoint3.y;
    // The x test is half-open, [min, max), so a ray through a vertex shared by two edges counts
    // for only one of them.
    if (((j > i1) || (m > i1)) && ((n < i) || (n < k)) && ((n >= i) || (n >= k)))
    {
      long l1 = (long)(n - i) * (m - j);
      long l2 = (long)(k - i) * (i1 - j);
      // The cross-product comparison flips when the edge runs right to left.
      if (k >= i)
        return l1 > l2;
      return l1 < l2;
    }
    return false;
  }

  public static void addInto(IntPoint paramIntPoint1, IntPoint paramIntPoint2, IntPoint paramIntPoint3)
  {
    paramIntPoint3.x = (paramIntPoint1.x + paramIntPoint2.x);
    paramIntPoint3.y = (paramIntPoint1.y + paramIntPoint2.y);
  }

  public static void subtractInto(IntPoint paramIntPoint1, IntPoint paramIntPoint2, IntPoint paramIntPoint3)
  {
    paramIntPoint3.x = (paramIntPoint1.x - paramIntPoint2.x);
    paramIntPoint3.y = (paramIntPoint1.y - paramIntPoint2.y);
  }

  public static void averageInto(IntPoint paramIntPoint1, IntPoint paramIntPoint2, IntPoint paramIntPoint3)
  {
    // Each value is halved before adding so the sum cannot overflow. Each half truncates, e.g. 3
    // and 5 give 1 + 2 = 3.
    paramIntPoint3.x = (paramIntPoint1.x / 2 + paramIntPoint2.x / 2);
    paramIntPoint3.y = (paramIntPoint1.y / 2 + paramIntPoint2.y / 2);
  }

  public static void perpendicularInto(IntPoint paramIntPoint1, float paramFloat, IntPoint paramIntPoint2)
  {
    // Gives length paramFloat, a quarter turn from paramIntPoint1. A zero vector gives
    // (paramFloat, 0).
    float f1 = (float)Math.hypot(paramIntPoint1.x, paramIntPoint1.y);
    if (f1 == 0.0F)
    {
      paramIntPoint2.x = (int)paramFloat;
      paramIntPoint2.y = 0;
    }
    else
    {
      float f2 = paramFloat / f1;
      paramIntPoint2.x = (int)(-paramIntPoint1.y * f2);
      paramIntPoint2.y = (int)(f2 * paramIntPoint1.x);
    }
  }

  public static void rotate90Into(IntPoint paramIntPoint1, IntPoint paramIntPoint2)
  {
    // (x, y) becomes (-y, x), e.g. (3, 4) gives (-4, 3).
    paramIntPoint2.x = -paramIntPoint1.y;
    paramIntPoint2.y = paramIntPoint1.x;
  }

  public static float bearingBetween(IntPoint paramIntPoint1, IntPoint paramIntPoint2)
  {
    return bearingOf(paramIntPoint2.x - paramIntPoint1.x, paramIntPoint2.y - paramIntPoint1.y);
  }

  public static float bearingOf(int paramInt1, int paramInt2)
  {
    // 0 is +y and 90 is +x, in the range [0, 360). For example (-1, 0) gives 270, and (0, 0) gives
    // 90.
    float f = 90.0F - (float)Math.toDegrees(Math.atan2(paramInt2, paramInt1));
    if (f < 0.0D)
      f += 360.0F;
    return f;
  }

  public static long crossProduct(IntPoint paramIntPoint1, IntPoint paramIntPoint2)
  {
    return (long)paramIntPoint1.x * paramIntPoint2.y - (long)paramIntPoint1.y * paramIntPoint2.x;
  }

  /**
   * Checks only that the projection of p3 falls between p1 and p2. The caller must already know
   * the three points are collinear.
   */
  private static boolean isOnSegment(IntPoint paramIntPoint1, IntPoint paramIntPoint2, IntPoint paramIntPoint3)
  {
    long l1 = paramIntPoint2.x - paramIntPoint1.x;
    long l2 = paramIntPoint2.y - paramIntPoint1.y;
    long l3 = (paramIntPoint3.x - paramIntPoint1.x) * l1 + (paramIntPoint3.y - paramIntPoint1.y) * l2;
    return (l3 >= 0L) && (l3 <= l1 * l1 + l2 * l2);
  }

  /**
   * True when p3 is no farther from p1 than p2 is and points the same way, i.e. the cross product
   * is zero and the dot product is not negative.
   */
  private static boolean isCollinearBetween(IntPoint paramIntPoint1, IntPoint paramIntPoint2, IntPoint paramIntPoint3)
  {
    long l1 = paramIntPoint2.x - paramIntPoint1.x;
    long l2 = paramIntPoint2.y - paramIntPoint1.y;
    long l3 = paramIntPoint3.x - paramIntPoint1.x;
    long l4 = paramIntPoint3.y - paramIntPoint1.y;
    double d1 = Math.sqrt(l1 * l1 + l2 * l2);
    double d2 = Math.sqrt(l3 * l3 + l4 * l4);
    return (d2 <= d1) && (l1 * l4 - l2 * l3 == 0L) && (l1 * l3 + l2 * l4 >= 0L);
  }

  public static IntPoint scaledOffset(IntPoint paramIntPoint1, IntPoint paramIntPoint2, float paramFloat)
  {
    IntPoint localIntPoint = new IntPoint();
    float f = -paramFloat;
    // x uses Projection.wrappedDeltaX, while y uses a plain difference. The result is p1 minus
    // paramFloat times the delta, e.g. p1 (0, 0), p2 (0, 100) and 0.5 give (0, -50).
    int i = (int)(Projection.wrappedDeltaX(paramIntPoint1.x, paramIntPoint2.x) * f) + paramIntPoint1.x;
    int j = (int)(f * (paramIntPoint2.y - paramIntPoint1.y)) + paramIntPoint1.y;
    localIntPoint.setXY(i, j);
    return localIntPoint;
  }

  public static void scaleInto(IntPoint paramIntPoint1, float paramFloat, IntPoint paramIntPoint2)
  {
    paramIntPoint2.x = (int)(paramIntPoint1.x * paramFloat);
    paramIntPoint2.y = (int)(paramIntPoint1.y * paramFloat);
  }

  public static void normalizeScaleInto(IntPoint paramIntPoint1, float paramFloat, IntPoint paramIntPoint2)
  {
    float f = paramIntPoint1.length();
    // A zero vector divides 0 by 0, which gives NaN and casts to 0, so the result is (0, 0).
    paramIntPoint2.x = (int)(paramIntPoint1.x * paramFloat / f);
    paramIntPoint2.y = (int)(paramIntPoint1.y * paramFloat / f);
  }

  public static float dot(IntPoint paramIntPoint1, IntPoint paramIntPoint2)
  {
    return (float)paramIntPoint1.x * paramIntPoint2.x + (float)paramIntPoint1.y * paramIntPoint2.y;
  }

  public static void interpolateInto(IntPoint paramIntPoint1, IntPoint paramIntPoint2, float paramFloat, IntPoint paramIntPoint3)
  {
    // The offset truncates toward zero, e.g. 0 to 3 at 0.5 gives 1. paramIntPoint3 may be either
    // input because each axis reads only its own coordinates.
    paramIntPoint3.x = ((int)((paramIntPoint2.x - paramIntPoint1.x) * paramFloat) + paramIntPoint1.x);
    paramIntPoint3.y = ((int)((paramIntPoint2.y - paramIntPoint1.y) * paramFloat) + paramIntPoint1.y);
  }

  public static float projectionFactor(IntPoint paramIntPoint1, IntPoint paramIntPoint2, IntPoint paramIntPoint3)
  {
    float f1 = paramIntPoint2.x - paramIntPoint1.x;
    float f2 = paramIntPoint2.y - paramIntPoint1.y;
    float f3 = paramIntPoint3.x - paramIntPoint1.x;
    float f4 = paramIntPoint3.y - paramIntPoint1.y;
    // 0 at p1 and 1 at p2, e.g. p1 (0, 0), p2 (10, 0) and p3 (5, 7) give 0.5. If p1 equals p2, the
    // division is by zero.
    float f5 = (f3 * f1 + f4 * f2) / (f1 * f1 + f2 * f2);
    return f5;
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable paramThrowable) throws T
  {
    // The cast to T is erased, so the original exception is thrown. The return type lets callers
    // write "throw rethrow(e)" so the compiler sees that branch end.
    throw (T)paramThrowable;
  }
}
