package phone;

/** The listener interface for results produced by the phone screens. */
public interface ResultListener {
    /**
     * Invoked when a menu selection is made from a menu.
     * @param opt The selected menu.
     */
    public void onMenuAction(ui.OptionList opt);
    
    /**
     * Invoked when a menu is closed.
     * @param opt The closed menu.
     */
    public void onMenuClosed(ui.OptionList opt);
}
