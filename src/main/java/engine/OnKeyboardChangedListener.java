/*
 * Callback for keyboard changes: a shown flag, keyboard height and Y, and screen height.
 */
package engine;

interface OnKeyboardChangedListener {
    void onChange(boolean shown, int keyboardHeight, int keyboardY, int screenHeight);
}
