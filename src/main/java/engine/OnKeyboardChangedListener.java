package engine;

interface OnKeyboardChangedListener {
    void onChange(boolean shown, int keyboardY, int keyboardHeight, int screenHeight);
}
