/*
 * Callback for a finished button, passing the pressed Button along.
 */
package phone;

import ui.Button;

public interface ButtonListener {
  void onDone(Button button);
}
