package nts.chat.client;

/**
 * Interface to be implemented for interaction with user
 */
interface UserInterface {
    /**
     * Show message received from server to user
     */
    void showMessage(String message);

    /**
     * Show error message from client onto user interface
     */
    void showErrorMessage(String message);

    /**
     * Read a message to be sent to the server from user
     *
     * @return user's message or <code>null</code> if user wants to finish reading
     */
    String readMessage();

    /**
     * Called when server disconnects
     */
    void serverDisconnected();
}
