package smile.cti.phone;

import java.util.Map;
import java.util.Vector;

/**
 * The menu tables index by language through LANGS order: index 0 English, 1 Russian.
 */
public interface LinePane
{
    /* general lang */
    final static String[] LANGS = {"en", "ru"};

    /* common menu items */
    final static String[] MENU_EN0 =
        new String[] {"Options", "Profile", "Control Panel", "Exit"};

    /* menu items for incoming call */
    final static String[] MENU_EN1 =
        new String[] {"Answer call", 
            "Drop call", "Set on hold", "Forward", "Answering machine"};

    /* menu items for line actions */
    final static String[] MENU_EN2 =
        new String[] {"Answer", "Disconnect", "Hold", "Resume", 
            "Split calls", "Transfer", "Make conference", 
            "Park", "Join lines", "Cancel call"};

    /* menu items for message label */
    final static String[] MENU_EN3 =
        new String[] {"Show", "Remove"};

    /* common menu items RU */
    final static String[] MENU_RU0 =
        new String[] {"Параметры", "Профиль", "Панель управления", "Закрыть"};

    /* menu items for incoming call RU */
    final static String[] MENU_RU1 =
        new String[] {"Снять трубку", "Отбой вызова", "На ожидание",
            "Переадресовать", "Автоответчик"};

    /* menu items for line actions RU */
    final static String[] MENU_RU2 =
        new String[] {"Ответить", "Положить трубку",
            "На удержание", "Подключить", "Переключиться",
            "Трансфер", "Конференция", "Запарковать", "Объединить линии",
            "Отменить вызов"};

    /* menu items for message label RU */
    final static String[] MENU_RU3 =
        new String[] {"Открыть", "Удалить"};

    /* arrays of the menu items */
    final static String[][] MENU_ITEMS_0 = {MENU_EN0, MENU_RU0};
    /**
     * Each language array in one table must keep the same length and item order.
     * Line.showActionMenu picks items by position, so index 5 must stay Transfer in both
     * languages.
     */
    final static String[][] MENU_ITEMS_1 = {MENU_EN1, MENU_RU1};
    /**
     * MENU_EN2 and MENU_RU2 order must match the case numbers in Line.showActionMenu: 0 Answer up
     * to 9 Cancel call.
     */
    final static String[][] MENU_ITEMS_2 = {MENU_EN2, MENU_RU2};
    /**
     * Message label menu: index 0 shows the message, index 1 removes it.
     */
    final static String[][] MENU_ITEMS_3 = {MENU_EN3, MENU_RU3};

    /* action constants */
    final static String
        ACTION_ARISE = "arise",
        ACTION_CLEAR = "clear";

    /**
     * make line active
     * @param active
     */
    public void setActive(boolean active);

    /**
     * set state and description
     * @param state
     * @param desc - state description
     */
    public void setState(int state, String desc);

    /**
     * set new state
     * @param state
     */
    public void setState(int state);

    /**
     * set description
     * @param desc - state description
     */
    public void setStateDescription(String desc);

    /**
     * join with conference
     * @param line - line to join
     */
    public void setJoined(LinePane line);

    /**
     * start video capturing
     * @param video - capturing flag
     */
    public void setVideo(boolean video);

    /**
     * set call properties
     * @param message - call properties
     */
    public void setCallProperties(Map message);

    /**
     * fire action for input panel
     * @param action - command (arise, clear)
     */
    public void fireAction(String action);

    /**
     * show line action menu
     */
    public void showActionMenu(int x, int y, Vector items);

    /**
     * show menu to answer on call
     * @param x - preffer x
     * @param y - preffer y
     * @param numbers - vector of forward numbers
     */
    public void showAnswerActionMenu(int x, int y, Vector numbers);
}
