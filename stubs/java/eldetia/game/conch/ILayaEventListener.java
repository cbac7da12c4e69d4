// Stand-in for the Layabox Conch native engine, which is not served: the events the engine sends
// to its host.
package eldetia.game.conch;

public interface ILayaEventListener {
    void destory();

    void ExitGame();

    void showAssistantTouch(boolean isShow);
}
