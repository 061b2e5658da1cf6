/*
 * Runs a command-line session against a PTZ head: it picks the Pelco framing from the first
 * argument, sets the head address, and opens the port. It then walks the remaining arguments as
 * commands, printing each return code, and closes the port at the end. Every command runs on the
 * same controller after the open call.
 */
import com.ixrifen.rs485control.Rs485Controller;
import java.util.HexFormat;

/**
 * Example: drives a PTZ head through Rs485Controller. Arguments: Pelco type (D or P), head
 * address, then commands: tiltUp, tiltDown, panLeft, panRight, lightOn N; stop; write HEX.
 */
public class PtzExample {
    public static void main(String[] args) {
        Rs485Controller controller = new Rs485Controller();
        int pelcoType = switch (args[0]) {
            case "D" -> Rs485Controller.PELCO_TYPE_D;
            case "P" -> Rs485Controller.PELCO_TYPE_P;
            default -> throw new IllegalArgumentException("Pelco type D or P: " + args[0]);
        };
        // The argument is parsed as an int and then narrowed, so 255 becomes the byte 0xFF (-1)
        // and 256 wraps to 0.
        controller.addrCode = (byte) Integer.parseInt(args[1]);
        System.out.println("open " + args[0] + ": " + controller.yuntaiControllerOpen(pelcoType));

        for (int i = 2; i < args.length; i++) {
            String cmd = args[i];
            // Every command except stop consumes the following argument as its value by advancing
            // i, so a value-taking command given last throws ArrayIndexOutOfBoundsException.
            String value = cmd.equals("stop") ? "" : args[++i];
            int ret = switch (cmd) {
                case "tiltUp" -> controller.tiltUp(Integer.parseInt(value));
                case "tiltDown" -> controller.tiltDown(Integer.parseInt(value));
                case "panLeft" -> controller.panLeft(Integer.parseInt(value));
                case "panRight" -> controller.panRight(Integer.parseInt(value));
                case "lightOn" -> controller.lightOn(Integer.parseInt(value));
                case "stop" -> controller.actionStop();
                case "write" -> {
                    byte[] frame = HexFormat.of().parseHex(value);
                    yield controller.yuntaiControllerWrite(frame, frame.length);
                }
                default -> throw new IllegalArgumentException("unknown command: " + cmd);
            };
            // For stop the value is empty, so trim drops the trailing space.
            System.out.println((cmd + " " + value).trim() + ": " + ret);
        }
        System.out.println("close: " + controller.yuntaiControllerClose());
    }
}
