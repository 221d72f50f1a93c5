package unnamed;

/**
 * Layout numbers, colours and texts of the login and menu screens. The texts come from the text
 * tables, which are absent, so they are empty.
 */
public interface Actions {
    /**
     * Interface fields are set once, when the interface is first used. Later changes to the screen
     * size do not reach these values.
     */
    int logoX = Fonts.screenWidth / 2;
    int logoY = Fonts.screenHeight / 2;
    int titleWidth = Fonts.screenWidth;
    int titleHeight = 32;
    /** Row percentages of the two login fields. */
    short[] loginRowPercents = {50, 50};
    /** Column percentages of a login row: label, field. */
    short[] loginColumnPercents = {30, 70};
    /** Row percentages of the four login menu buttons. */
    short[] menuRows = {25, 25, 25, 25};
    int[] accountLabelColors = {9263661, 14995858};
    int[] passwordLabelColors = {9263661, 14995858};
    int[] fieldColors = {16777215, 9263661};
    /** Colours of server status 1, 2, 3. */
    int[] statusColors = {65280, 16763904, 16711680};
    String[] statusLabels = {"", "", ""};
    /** Value labels of the status panel, rewritten by the attribute packets. */
    String[] labels = {"", "", ""};
    String loginError = "";
    String passwordError = "";
    String registerInfo = "";
    String helpInfo = "";
    String nameHint = "";
    String styleHint = "";
    String savePasswordLabel = "";
    String loginInputTitle = "";
    String registerInputTitle = "";
    String roleNameInputTitle = "";
}
