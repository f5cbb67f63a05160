/*
 * Immutable step of the route search, made of a direction code, a length and a speed. The
 * direction codes are 0 up (decreasing y), 1 right, 2 down and 3 left. Step cost divides the
 * length by the speed, so a lower speed makes a step dearer. NO_OP stands for an empty path.
 */
package se.pelrabex.mt.router.def.search;

public class Move {
  private final int direction;
  private final int distance;
  private final double speed;

  public Move(int direction, int distance, double speed) {
    this.direction = direction;
    this.distance = distance;
    this.speed = speed;
  }

  public boolean isNoOp() {
    return false;
  }

  int direction() {
    return direction;
  }

  int distance() {
    return distance;
  }

  double speed() {
    return speed;
  }

  /**
   * Only the direction is compared, so moves of different length or speed still match. This is
   * what allows them to be merged.
   */
  public boolean sameDirection(Move m) {
    return direction == m.direction;
  }

  public String toString() {
    switch (direction) {
      case 0 : {
        return "UP "+distance+" SPEED " + speed;
      }
      case 1 : {
        return "RIGHT "+distance+" SPEED " + speed;
      }
      case 2 : {
        return "DOWN "+distance +" SPEED " + speed;
      }
      default : {
        return "LEFT "+distance +" SPEED " + speed;
      }
    }
  }

  /**
	 * A dynamically created subclass representing a NOP move
   */
  public static final Move NO_OP = new Move(0, 0, 1) {
    // Lets callers recognise the empty-path marker without comparing against a reference.
    public boolean isNoOp() {
      return true;
    }

    public String toString() {
      return "NO_OP";
    }
  };
}
