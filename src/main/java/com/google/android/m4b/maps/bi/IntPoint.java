/*
 * Holds a mutable integer point in the projected map space that Projection converts to and from
 * LatLng, plus the vector and segment geometry that map code runs on such points. Points come from
 * constructors, from LatLng through Projection, or from a DataInput stream decoded against a
 * DecodeParams origin and shift. Instance methods mostly return new points. The static "Into"
 * helpers instead write into a point the caller supplies, so one scratch point can be reused
 * across calls. equals, hashCode and compareTo all use only x and y, so they agree with each
 * other.
 */
package com.google.android.m4b.maps.bi;

import com.google.android.m4b.maps.model.LatLng;

import java.io.DataInput;
import java.io.IOException;

public final class IntPoint
  implements Comparable
{
  int x;
  int y;

  /**
   * Orders by x, then by y, so (1,5) sorts before (2,0). A non-IntPoint argument fails the cast
   * with ClassCastException.
   */
  public final int compareTo(Object other)
  {
    IntPoint otherPoint = (IntPoint)other;
    if (this.x == otherPoint.x)
      return this.y - otherPoint.y;
    return this.x - otherPoint.x;
  }

  public IntPoint()
  {
    this(0, 0);
  }

  public IntPoint(IntPoint other)
  {
    this(other.x, other.y);
  }

  public IntPoint(int x, int y)
  {
    this.x = x;
    this.y = y;
  }

  public final int getX()
  {
    return this.x;
  }

  public final int getY()
  {
    return this.y;
  }

  public final void setX(int x)
  {
    this.x = x;
  }

  public final void setY(int y)
  {
    this.y = y;
  }

  public final void copyFrom(IntPoint other)
  {
    setXY(other.x, other.y);
  }

  /**
   * Copies only x and y. The z of the 3D point is dropped.
   */
  public final void copyFromPoint3D(IntPoint3D point3D)
  {
    setXY(point3D.x, point3D.y);
  }

  public final void setXY(int x, int y)
  {
    this.x = x;
    this.y = y;
  }

  public IntPoint(LatLng latLng)
  {
    this(Projection.longitudeToX(latLng.longitude), Projection.latitudeToY(latLng.latitude));
  }

  /**
   * Rounds the latitude to microdegrees, so 37.4219999 degrees becomes 37422000.
   */
  public final int getLatitudeE6()
  {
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

  /**
   * Goes through latitude first, then to Mercator Y, rather than scaling y directly.
   */
  public final double getMercatorY()
  {
    return Projection.latitudeToMercatorY(Projection.yToLatitude(this.y));
  }

  // Reads two shorts, shifts them by the params' shift and adds the params' origin.
  public static IntPoint readPoint(DataInput in, DecodeParams params)
  {
    try
    {
      int offset;
      int x;
      int y;
      // A negative shift is applied as an arithmetic right shift by its magnitude, so shift -2
      // turns a read short of -7 into -2. A zero or positive shift multiplies by a power of two,
      // so shift 3 turns 5 into 40. x is always read before y.
      if (params.shift < 0)
      {
        offset = in.readShort() >> -params.shift;
        x = params.originX + offset;
        offset = in.readShort() >> -params.shift;
        y = params.originY + offset;
        IntPoint point = new IntPoint(x, y);
        return point;
      }
      offset = in.readShort() << params.shift;
      x = params.originX + offset;
      offset = in.readShort() << params.shift;
      y = params.originY + offset;
      IntPoint point = new IntPoint(x, y);
      return point;
    }
    catch (IOException e)
    {
      // rethrow never returns. The throw keyword only tells the compiler that this path ends here.
      throw rethrow(e);
    }
  }

  /**
   * Decodes exactly as readPoint does, but writes x to coords[2*index] and y to coords[2*index+1],
   * the interleaved layout that storeInto also uses.
   */
  public static void readPointInto(DataInput in, DecodeParams params, int[] coords, int index)
  {
    try
    {
      int offset;
      if (params.shift < 0)
      {
        offset = in.readShort() >> -params.shift;
        coords[(index * 2)] = (params.originX + offset);
        offset = in.readShort() >> -params.shift;
        coords[(index * 2 + 1)] = (params.originY + offset);
        return;
      }
      offset = in.readShort() << params.shift;
      coords[(index * 2)] = (params.originX + offset);
      offset = in.readShort() << params.shift;
      coords[(index * 2 + 1)] = (params.originY + offset);
    }
    catch (IOException e)
    {
      throw rethrow(e);
    }
  }

  public final void storeInto(int[] coords, int index)
  {
    coords[(index * 2)] = this.x;
    coords[(index * 2 + 1)] = this.y;
  }

  /**
   * The angle runs from the positive y axis toward positive x, since sin feeds x and cos feeds y.
   * Results truncate toward zero, so 90 degrees at radius 10 gives (10,0).
   */
  public final void setPolar(float angleDegrees, float radius)
  {
    float radians = 3.1415927F * angleDegrees / 180.0F;
    int x = (int)(radius * Math.sin(radians));
    int y = (int)(radius * Math.cos(radians));
    setXY(x, y);
  }

  public final float length()
  {
    // Squares in float so large coordinates don't overflow int, at the cost of float precision.
    return (float)Math.sqrt((float)this.x * this.x + (float)this.y * this.y);
  }

  public final float distance(IntPoint other)
  {
    float dx = this.x - other.x;
    float dy = this.y - other.y;
    return (float)Math.sqrt(dx * dx + dy * dy);
  }

  /**
   * Skips the square root, which is enough when only comparing distances.
   */
  public final float distanceSquared(IntPoint other)
  {
    float dx = this.x - other.x;
    float dy = this.y - other.y;
    return dx * dx + dy * dy;
  }

  public final IntPoint plus(IntPoint other)
  {
    return new IntPoint(this.x + other.x, this.y + other.y);
  }

  public final IntPoint minus(IntPoint other)
  {
    return new IntPoint(this.x - other.x, this.y - other.y);
  }

  /**
   * A factor of 0 gives this point and 1 gives other. Other values extrapolate.
   */
  public final IntPoint interpolate(IntPoint other, float factor)
  {
    IntPoint result = new IntPoint();
    interpolateInto(this, other, factor, result);
    return result;
  }

  public final boolean isValid()
  {
    return Projection.isValid(this.x, this.y);
  }

  /**
   * Wraps x and clamps y through Projection. out may be this point, since each axis reads only its
   * own field.
   */
  public final void convertInto(IntPoint out)
  {
    out.x = Projection.wrapX(this.x);
    out.y = Projection.clampY(this.y);
  }

  /**
   * The y limit shrinks by half of paramFloat2 scaled by Projection.unitsPerPixel(paramFloat1),
   * rounded up, and never goes below 0. If unitsPerPixel returns 4 and paramFloat2 is 100, the
   * limit is 536870912 - 200. y is then clamped to plus or minus that limit.
   */
  public final void clampInto(IntPoint out, float paramFloat1, float paramFloat2)
  {
    out.x = Projection.wrapX(this.x);
    int bound = 536870912 - (int)Math.ceil(0.5F * paramFloat2 * Projection.unitsPerPixel(paramFloat1));
    if (bound < 0)
      bound = 0;
    if (this.y > bound)
      out.y = bound;
    else if (this.y < -bound)
      out.y = (-bound);
    else
      out.y = this.y;
  }

  /**
   * Wraps x only and leaves y unclamped.
   */
  public final void convertXInto(IntPoint out)
  {
    out.x = Projection.wrapX(this.x);
    out.y = this.y;
  }

  public final IntPoint rotateAround(IntPoint center, double angleDegrees)
  {
    IntPoint offset = minus(center);
    double radians = Math.toRadians(angleDegrees);
    // Rotates the offset from center by angleDegrees and rounds to the nearest
    // integer, e.g. offset (100, 0) at 90 degrees becomes (0, 100).
    int rotatedX = (int)Math.round(offset.x * Math.cos(-radians) + offset.y * Math.sin(-radians));
    int rotatedY = (int)Math.round(offset.y * Math.cos(-radians) - offset.x * Math.sin(-radians));
    IntPoint rotated = new IntPoint(rotatedX, rotatedY);
    return center.plus(rotated);
  }

  public final String toString()
  {
    int x = this.x;
    int y = this.y;
    return "(" + x + "," + y + ")";
  }

  /**
   * Matches any IntPoint with the same x and y. null and other types are unequal.
   */
  public final boolean equals(Object other)
  {
    boolean equal = true;
    if (other != this)
    {
      if (!(other instanceof IntPoint))
      {
        equal = false;
      }
      else
      {
        IntPoint otherPoint = (IntPoint)other;
        if ((this.x != otherPoint.x) || (this.y != otherPoint.y))
          equal = false;
      }
    }
    return equal;
  }

  // Jenkins-style mix of the two coordinates with a zero third value.
  public final int hashCode()
  {
    int i = this.x;
    int j = this.y;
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
  public static int orientation(IntPoint p1, IntPoint p2, IntPoint p3)
  {
    // cross = (p3.x-p1.x)*(p3.y-p2.y) - (p3.y-p1.y)*(p3.x-p2.x), with each term widened to long
    // first. For p1 (0,0), p2 (1,0) and p3 (0,1), cross is 1, so the result is 1.
    long l1 = p3.x;
    long l2 = p3.y;
    long l3 = p1.x;
    long l4 = p2.y;
    long l5 = p3.y;
    long l6 = p1.y;
    long l7 = p3.x;
    long l8 = p2.x;
    long cross = (l1 - l3) * (l2 - l4) - (l5 - l6) * (l7 - l8);
    // cross >> 63 is -1 for a negative value and 0 otherwise. OR-ing in 1 for a nonzero value gives
    // -1, 0 or 1.
    int sign = (int)(cross >> 63 | (cross != 0L ? 1 : 0));
    return sign;
  }

  /**
   * Tests whether the closed segments p1-p2 and p3-p4 touch by solving both line equations for
   * their parameters. For (0,0)-(2,2) against (0,2)-(2,0), the denominator is 8 and both
   * parameters are 0.5, so the result is true.
   */
  public static boolean segmentsIntersect(IntPoint p1, IntPoint p2, IntPoint p3, IntPoint p4)
  {
    int dx12 = p2.x - p1.x;
    int dy12 = p2.y - p1.y;
    int dx34 = p4.x - p3.x;
    int dy34 = p4.y - p3.y;
    int dx13 = p3.x - p1.x;
    int dy13 = p3.y - p1.y;
    long denominator = (long)dx34 * dy12 - (long)dy34 * dx12;
    // A zero denominator means the segments are parallel or at least one of them has zero length.
    // The checks that follow sort out the degenerate cases.
    if (denominator == 0L)
    {
      if ((dx13 == 0) && (dy13 == 0))
        return true;
      // A nonzero cross of p1->p3 with p1->p2 means the lines are parallel but apart, so the
      // segments cannot meet.
      if ((long)dx13 * dy12 - (long)dy13 * dx12 != 0L)
        return false;
      // A zero-length first segment is a single point. It is tested against segment p3-p4 instead.
      if ((dx12 == 0) && (dy12 == 0))
        return isCollinearBetween(p3, p4, p1);
      if ((dx34 == 0) && (dy34 == 0))
        return isCollinearBetween(p1, p2, p3);
      // The segments are collinear, so they overlap exactly when some endpoint projects inside the
      // other segment.
      return (isOnSegment(p1, p2, p3)) || (isOnSegment(p1, p2, p4)) || (isOnSegment(p3, p4, p1)) || (isOnSegment(p3, p4, p2));
    }
    double t34 = (double)((long)dx12 * dy13 + (long)-dx13 * dy12) / denominator;
    if ((t34 < 0.0D) || (t34 > 1.0D))
      return false;
    double t12 = (double)((long)dx13 * dy34 - (long)dx34 * dy13) / -denominator;
    if ((t12 < 0.0D) || (t12 > 1.0D))
      return false;
    return true;
  }

  /**
   * Intersects the infinite line through p1 and p2 with segment p3-p4. The point goes into
   * out only when true is returned.
   */
  public static boolean segmentIntersection(IntPoint p1, IntPoint p2, IntPoint p3, IntPoint p4, IntPoint out)
  {
    // (normalX, normalY) is perpendicular to p1->p2. The denominator is p3->p4 dotted with that
    // normal, and it is zero when p3->p4 runs parallel to the line. Then p3 or p4 is returned if
    // either lies on the line. For p1 (0,0), p2 (10,0), p3 (5,-5) and p4 (5,5), the denominator is
    // 100 and t34 is 0.5, so out becomes (5,0).
    long normalX = p1.y - p2.y;
    long normalY = p2.x - p1.x;
    long denominator = (p4.x - p3.x) * normalX + (p4.y - p3.y) * normalY;
    if (denominator == 0L)
    {
      if (orientation(p1, p2, p3) == 0)
      {
        out.copyFrom(p3);
        return true;
      }
      if (orientation(p1, p2, p4) == 0)
      {
        out.copyFrom(p4);
        return true;
      }
      return false;
    }
    long numeratorX = (p1.x - p3.x) * normalX;
    double t34 = (double)(normalY * (p1.y - p3.y) + numeratorX) / denominator;
    if ((t34 < 0.0D) || (t34 > 1.0D))
      return false;
    out.x = (int)(p3.x + (p4.x - p3.x) * t34);
    out.y = (int)(t34 * (p4.y - p3.y) + (double)p3.y);
    return true;
  }

  /**
   * Returns true only when x3 lies in the half-open span from the smaller endpoint x up to, but
   * not including, the larger one. At least one endpoint must also have y above y3, and the cross
   * comparison must hold once flipped for the edge's x direction. For p1 (0,10), p2 (10,10) and p3
   * (5,0), l1 is 0 and l2 is -100, so the result is true.
   */
  public static boolean isRightOfLine(IntPoint p1, IntPoint p2, IntPoint p3)
  {
    int x1 = p1.x;
    int y1 = p1.y;
    int x2 = p2.x;
    int y2 = p2.y;
    int x3 = p3.x;
    int y3 = p3.y;
    if (((y1 > y3) || (y2 > y3)) && ((x3 < x1) || (x3 < x2)) && ((x3 >= x1) || (x3 >= x2)))
    {
      long l1 = (long)(x3 - x1) * (y2 - y1);
      long l2 = (long)(x2 - x1) * (y3 - y1);
      if (x2 >= x1)
        return l1 > l2;
      return l1 < l2;
    }
    return false;
  }

  public static void addInto(IntPoint p1, IntPoint p2, IntPoint out)
  {
    out.x = (p1.x + p2.x);
    out.y = (p1.y + p2.y);
  }

  public static void subtractInto(IntPoint p1, IntPoint p2, IntPoint out)
  {
    out.x = (p1.x - p2.x);
    out.y = (p1.y - p2.y);
  }

  /**
   * Halves each coordinate before adding, so the sum can't overflow. Each half truncates, so (1,1)
   * with (1,1) gives (0,0).
   */
  public static void averageInto(IntPoint p1, IntPoint p2, IntPoint out)
  {
    out.x = (p1.x / 2 + p2.x / 2);
    out.y = (p1.y / 2 + p2.y / 2);
  }

  public static void perpendicularInto(IntPoint vector, float targetLength, IntPoint out)
  {
    // Gives length targetLength, a quarter turn from vector. A zero vector gives
    // (targetLength, 0).
    float currentLength = (float)Math.hypot(vector.x, vector.y);
    if (currentLength == 0.0F)
    {
      out.x = (int)targetLength;
      out.y = 0;
    }
    else
    {
      float scale = targetLength / currentLength;
      out.x = (int)(-vector.y * scale);
      out.y = (int)(scale * vector.x);
    }
  }

  /**
   * Turns (1,0) into (0,1). out must be a different object from vector, because out.x is written
   * before vector.x is read.
   */
  public static void rotate90Into(IntPoint vector, IntPoint out)
  {
    out.x = -vector.y;
    out.y = vector.x;
  }

  public static float bearingBetween(IntPoint p1, IntPoint p2)
  {
    return bearingOf(p2.x - p1.x, p2.y - p1.y);
  }

  /**
   * A bearing of 0 points along +y and grows clockwise toward +x. dx 1 and dy 0 give 90, and dx -1
   * and dy 0 give -90, which is lifted to 270.
   */
  public static float bearingOf(int dx, int dy)
  {
    float bearing = 90.0F - (float)Math.toDegrees(Math.atan2(dy, dx));
    if (bearing < 0.0D)
      bearing += 360.0F;
    return bearing;
  }

  /**
   * Returns the z component of the 2D cross product, computed in long.
   */
  public static long crossProduct(IntPoint p1, IntPoint p2)
  {
    return (long)p1.x * p2.y - (long)p1.y * p2.x;
  }

  /**
   * Checks only that p3 projects between p1 and p2, using a dot product from 0 up to the squared
   * length. Collinearity must already be established, as segmentsIntersect does before calling it.
   */
  private static boolean isOnSegment(IntPoint p1, IntPoint p2, IntPoint p3)
  {
    long dx12 = p2.x - p1.x;
    long dy12 = p2.y - p1.y;
    long dot = (p3.x - p1.x) * dx12 + (p3.y - p1.y) * dy12;
    return (dot >= 0L) && (dot <= dx12 * dx12 + dy12 * dy12);
  }

  /**
   * True when p3 is no farther from p1 than p2 is and points the same way, i.e. the cross product
   * is zero and the dot product is not negative.
   */
  private static boolean isCollinearBetween(IntPoint p1, IntPoint p2, IntPoint p3)
  {
    long dx12 = p2.x - p1.x;
    long dy12 = p2.y - p1.y;
    long dx13 = p3.x - p1.x;
    long dy13 = p3.y - p1.y;
    double length12 = Math.sqrt(dx12 * dx12 + dy12 * dy12);
    double length13 = Math.sqrt(dx13 * dx13 + dy13 * dy13);
    return (length13 <= length12) && (dx12 * dy13 - dy12 * dx13 == 0L) && (dx12 * dx13 + dy12 * dy13 >= 0L);
  }

  public static IntPoint scaledOffset(IntPoint p1, IntPoint p2, float factor)
  {
    IntPoint result = new IntPoint();
    float negatedFactor = -factor;
    // x uses Projection.wrappedDeltaX, while y uses a plain difference. The result is p1 minus
    // factor times the delta, e.g. p1 (0, 0), p2 (0, 100) and 0.5 give (0, -50).
    int x = (int)(Projection.wrappedDeltaX(p1.x, p2.x) * negatedFactor) + p1.x;
    int y = (int)(negatedFactor * (p2.y - p1.y)) + p1.y;
    result.setXY(x, y);
    return result;
  }

  /**
   * Scales each axis and truncates toward zero.
   */
  public static void scaleInto(IntPoint vector, float factor, IntPoint out)
  {
    out.x = (int)(vector.x * factor);
    out.y = (int)(vector.y * factor);
  }

  /**
   * A zero vector gives NaN, which casts to 0 on both axes.
   */
  public static void normalizeScaleInto(IntPoint vector, float targetLength, IntPoint out)
  {
    float currentLength = vector.length();
    out.x = (int)(vector.x * targetLength / currentLength);
    out.y = (int)(vector.y * targetLength / currentLength);
  }

  public static float dot(IntPoint p1, IntPoint p2)
  {
    return (float)p1.x * p2.x + (float)p1.y * p2.y;
  }

  public static void interpolateInto(IntPoint p1, IntPoint p2, float factor, IntPoint out)
  {
    // The offset truncates toward zero, e.g. 0 to 3 at 0.5 gives 1. out may be either
    // input because each axis reads only its own coordinates.
    out.x = ((int)((p2.x - p1.x) * factor) + p1.x);
    out.y = ((int)((p2.y - p1.y) * factor) + p1.y);
  }

  /**
   * Gives 0 when p3 projects onto p1 and 1 when it projects onto p2. For p1 (0,0), p2 (10,0) and
   * p3 (5,7) it gives 0.5. Equal p1 and p2 give 0/0, which is NaN.
   */
  public static float projectionFactor(IntPoint p1, IntPoint p2, IntPoint p3)
  {
    float dx12 = p2.x - p1.x;
    float dy12 = p2.y - p1.y;
    float dx13 = p3.x - p1.x;
    float dy13 = p3.y - p1.y;
    float factor = (dx13 * dx12 + dy13 * dy12) / (dx12 * dx12 + dy12 * dy12);
    return factor;
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T
  {
    // The cast to T is erased at run time, so the original checked exception is thrown unchanged,
    // while callers see a RuntimeException return type.
    throw (T)throwable;
  }
}
