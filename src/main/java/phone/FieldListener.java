/*
 * Callback for a changed text input, passing the changed TextInput.
 */
package phone;

import ui.TextInput;

public interface FieldListener {
  void onFieldChanged(TextInput textInput);
}
