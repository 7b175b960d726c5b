/**
 * Static holder for one snake object and one point-handler array, both null until set; the private
 * constructor blocks instances and the setters simply overwrite.
 */
public class SnakeProperty {

    private static IMTSnake_ snake = null;
    private static pointHandler[] points = null;

    private SnakeProperty() {

    }

    public static pointHandler[] getPoints() {
        return points;
    }

    public static IMTSnake_ getSnake() {
        return snake;
    }

    public static void setPoints(pointHandler[] points) {
        SnakeProperty.points = points;
    }

    public static void setSnake(IMTSnake_ snake) {
        SnakeProperty.snake = snake;
    }
}
