package unnamed;
import java.util.Vector;

public class GameHud implements Tickable, Drawable {
    /**
     * This must stay declared above the three lookups below. Instance fields initialise in source
     * order, so moving it down would leave uiDict null when they run.
     */
    BinDict uiDict = new BinDict("GameUIDict.bin");
    private final String titleText2 = uiDict.lookup(1);
    public final String titleText = uiDict.lookup(10);
    private final String footerText = uiDict.lookup(15);

    /**
     * Builds the tooltip for one item by appending rows top to bottom, then shows it. Each
     * addTooltipRow call is one row. A row is a Vector of TextLine, and several TextLines in one
     * Vector stay grouped as a single entry. The order of the blocks below is the order on screen.
     */
    private void buildItemTooltip(Item item) {
        // The id row appears only with an active session and an open shop. Items with itemId -1
        // never get it. They get the limit row near the end instead.
        if (AppContext.getInstance().activeSession != null && GameState.getInstance().activeShop != null && item.itemId != -1) {
            // Most rows hold a single line, hence capacity 1 growing by 1.
            Vector row = new Vector<>(1, 1);
            TextLine line = new TextLine();
            line.color = 0;
            line.text = new StringBuffer().append(uiDict.lookup(35)).append(item.itemId).toString();
            line.align = 1;
            row.addElement(line);
            addTooltipRow(row);
        }
        if (item.specialFlag == 1) {
            // The text of entry 36 is only measured, never shown. When it would not fit the
            // available width, the message is shown as the two shorter entries 37 and 38.
            // Otherwise entry 39 is shown on one line.
            if (Resources.tooltipFont.stringWidth(uiDict.lookup(36)) > TextLayout.availableWidth()) {
                Vector row = new Vector<>(1, 1);
                TextLine line = new TextLine();
                line.color = 16711680;
                line.text = uiDict.lookup(37);
                line.align = 1;
                row.addElement(line);
                addTooltipRow(row);
                Vector secondRow = new Vector<>(1, 1);
                TextLine secondLine = new TextLine();
                secondLine.color = 16711680;
                secondLine.text = uiDict.lookup(38);
                secondLine.align = 1;
                secondRow.addElement(secondLine);
                addTooltipRow(secondRow);
            } else {
                Vector row = new Vector<>(1, 1);
                TextLine line = new TextLine();
                line.color = 16711680;
                line.text = uiDict.lookup(39);
                line.align = 1;
                row.addElement(line);
                addTooltipRow(row);
            }
        }
        Vector nameRow = new Vector<>(1, 1);
        TextLine nameLine = new TextLine();
        // quality indexes qualityNames directly. A quality outside that array throws before any
        // later row is added.
        nameLine.text = new StringBuffer().append(item.name).append("(").append(Resources.qualityNames[item.quality]).append(")").toString();
        nameLine.color = item.nameColor;
        nameLine.align = 1;
        nameLine.align = 1;
        nameRow.addElement(nameLine);
        addTooltipRow(nameRow);
        if (item.typeIndex != -1) {
            Vector row = new Vector<>(1, 1);
            TextLine line = new TextLine();
            line.color = 0;
            line.text = Resources.typeNames[item.typeIndex];
            line.align = 1;
            row.addElement(line);
            addTooltipRow(row);
        }
        Vector classRow = new Vector<>(1, 1);
        TextLine classLine = new TextLine();
        classLine.color = 0;
        // Only class requirements 1 to 3 get a class-name row, mapped to classNames[0..2]. Zero or
        // larger values skip it.
        if (item.classRequirement > 0 && item.classRequirement <= 3) {
            classLine.text = Resources.classNames[item.classRequirement - 1];
            classLine.align = 0;
            classRow.addElement(classLine);
            addTooltipRow(classRow);
        }
        Vector jobRow = new Vector<>(1, 1);
        TextLine jobLine = new TextLine();
        // Job requirements are encoded as values of 10 or more, and only the last digit picks the
        // name. Example: 23 shows jobNames[3].
        if (item.jobRequirement >= 10) {
            jobLine.text = Resources.jobNames[item.jobRequirement % 10];
            jobLine.align = 0;
            jobRow.addElement(jobLine);
            addTooltipRow(jobRow);
        }
        // Kind 1 gets no kind row. Kinds 2 and 3 differ only in the leading text. Entry 41 is
        // appended for variant 1 and entry 42 for any other variant.
        if (item.kind != 1) {
            Vector kindRow = new Vector<>(1, 1);
            TextLine kindLine = new TextLine();
            kindLine.color = 0;
            if (item.kind == 2) {
                String kindText = uiDict.lookup(40);
                if (item.variant == 1) {
                    kindText = new StringBuffer().append(kindText).append(uiDict.lookup(41)).toString();
                }
                if (item.variant != 1) {
                    kindText = new StringBuffer().append(kindText).append(uiDict.lookup(42)).toString();
                }
                kindLine.text = kindText;
            } else if (item.kind == 3) {
                String kindText = uiDict.lookup(43);
                if (item.variant == 1) {
                    kindText = new StringBuffer().append(kindText).append(uiDict.lookup(41)).toString();
                }
                if (item.variant != 1) {
                    kindText = new StringBuffer().append(kindText).append(uiDict.lookup(42)).toString();
                }
                kindLine.text = kindText;
            }
            kindLine.align = 1;
            kindRow.addElement(kindLine);
            addTooltipRow(kindRow);
        }
        Vector requirementRow = new Vector<>(1, 1);
        TextLine requirementLine = new TextLine();
        // A requirement row is shown only when Requirements.describe returns text. It is drawn in
        // 0xFF0000 when the current player does not meet it, and in 0 otherwise.
        if (item.jobRequirement >= 10 && Requirements.describe(item.jobRequirement) != null) {
            if (Requirements.meetsJob(Player.current.classId, item.jobRequirement)) {
                requirementLine.color = 0;
            } else {
                requirementLine.color = 16711680;
            }
            requirementLine.text = new StringBuffer().append(uiDict.lookup(44)).append(Requirements.describe(item.jobRequirement)).toString();
            requirementLine.align = 0;
            requirementRow.addElement(requirementLine);
            addTooltipRow(requirementRow);
        }
        if (item.classRequirement > 0 && Requirements.describe(item.classRequirement) != null) {
            if (Requirements.meetsClass(Player.current.classId, item.classRequirement)) {
                requirementLine.color = 0;
            } else {
                requirementLine.color = 16711680;
            }
            requirementLine.text = new StringBuffer().append(uiDict.lookup(44)).append(Requirements.describe(item.classRequirement)).toString();
            requirementLine.align = 0;
            requirementRow.addElement(requirementLine);
            addTooltipRow(requirementRow);
        }
        if (!GameState.getInstance().hideIcon) {
            // blank lines reserve room for the item icon
            int remainder = IconCache.getInstance().iconHeight * 3 % Resources.lineHeight == 0 ? 0 : 1;
            String[] blankLines = new String[IconCache.getInstance().iconHeight * 3 / Resources.lineHeight + remainder + 1];
            for (int i = 0; i < blankLines.length; i++) {
                blankLines[i] = " ";
            }
            for (byte i = 0; i < blankLines.length; i++) {
                Vector row = new Vector<>(1, 1);
                TextLine line = new TextLine();
                line.color = 0;
                line.text = blankLines[i];
                line.align = 2;
                row.addElement(line);
                addTooltipRow(row);
            }
            // The flag is set only after the blank rows are queued. It stays untouched when
            // hideIcon is on.
            GameState.getInstance().iconSpaceReserved = true;
        }
        // upgradeLayout is 0 when there are no upgrade levels, 1 for at most 4 entries and 2 for
        // more. It decides which upgradeLevels slots the bonus lines read: 1 and 2 in layout 1, 3
        // and 4 in layout 2. Layout 2 always has at least 5 entries. Layout 1 needs at least 3
        // entries once an attribute with a bonus is present.
        byte upgradeLayout = 0;
        if (item.upgradeLevels != null) {
            upgradeLayout = (byte) (item.upgradeLevels.length <= 4 ? 1 : 2);
            // These upgrade lines come before all attribute rows. Each returned string becomes its
            // own single-line row. A null or empty result adds nothing.
            Vector upgradeLines = buildUpgradeLines(item.upgradeLevels, item.attributeIds, item.attributeValues);
            if (upgradeLines != null && !upgradeLines.isEmpty()) {
                for (byte i = 0; i < upgradeLines.size(); i++) {
                    Vector row = new Vector<>(1, 1);
                    TextLine line = new TextLine();
                    line.color = 0;
                    line.text = (String) upgradeLines.elementAt(i);
                    line.align = 1;
                    row.addElement(line);
                    addTooltipRow(row);
                }
            }
        }
        // Attributes 25 and 26 are printed as a "low-high" pair. Only 25 is checked, so an item
        // carrying 25 must also carry 26, or the lookup at index -1 throws.
        byte attr25Index = findAttribute((byte) 25, item.attributeIds);
        byte attr26Index = findAttribute((byte) 26, item.attributeIds);
        if (attr25Index != -1) {
            Vector rows = new Vector<>(1, 1);
            StringBuffer text = new StringBuffer();
            text.append(uiDict.lookup(45));
            text.append(item.attributeValues[attr25Index]);
            text.append("-");
            text.append(item.attributeValues[attr26Index]);
            // Wrapped pieces go into one row Vector, so a long stat line stays one tooltip entry
            // over several lines.
            String[] wrapped = TextLayout.wrap(text.toString(), TextLayout.wrapWidth());
            for (byte i = 0; i < wrapped.length; i++) {
                TextLine line = new TextLine();
                line.color = 0;
                line.text = wrapped[i];
                line.align = 1;
                rows.addElement(line);
            }
            addTooltipRow(rows);
        }
        // This pair prints 42 first and 41 second, the reverse of the id order. As above, 42 must
        // come with 41.
        byte attr42Index = findAttribute((byte) 42, item.attributeIds);
        byte attr41Index = findAttribute((byte) 41, item.attributeIds);
        if (attr42Index != -1) {
            Vector rows = new Vector<>(1, 1);
            StringBuffer text = new StringBuffer();
            text.append(uiDict.lookup(46));
            text.append(item.attributeValues[attr42Index]);
            text.append("-");
            text.append(item.attributeValues[attr41Index]);
            String[] wrapped = TextLayout.wrap(text.toString(), TextLayout.wrapWidth());
            for (byte i = 0; i < wrapped.length; i++) {
                TextLine line = new TextLine();
                line.color = 0;
                line.text = wrapped[i];
                line.align = 1;
                rows.addElement(line);
            }
            addTooltipRow(rows);
        }
        byte attr19Index = findAttribute((byte) 19, item.attributeIds);
        if (attr19Index != -1) {
            Vector rows = new Vector<>(1, 1);
            StringBuffer text = new StringBuffer();
            text.append(uiDict.lookup(47));
            text.append(item.attributeValues[attr19Index]);
            // The bonus level comes from slot 1 in layout 1 and slot 3 in layout 2. The bonus is
            // shown only when that level is 1 or more. Example: level 3 on value 45 gives (3 * 45
            // * 10 + 50) / 100 = 1400 / 100 = 14, so the +50 rounds 13.5 up.
            if (upgradeLayout != 0 && item.upgradeLevels[upgradeLayout == 1 ? 1 : 3] >= 1) {
                // upgrade bonus: level * value * 10%, rounded
                int bonus = (item.upgradeLevels[upgradeLayout == 1 ? 1 : 3] * item.attributeValues[attr19Index] * 10 + 50) / 100;
                text.append("(");
                text.append(bonus);
                text.append(")");
            }
            String[] wrapped = TextLayout.wrap(text.toString(), TextLayout.wrapWidth());
            for (byte i = 0; i < wrapped.length; i++) {
                TextLine line = new TextLine();
                line.color = 0;
                line.text = wrapped[i];
                line.align = 1;
                rows.addElement(line);
            }
            addTooltipRow(rows);
        }
        byte attr13Index = findAttribute((byte) 13, item.attributeIds);
        // Each plain stat row below appears only when its attribute id is present. The label is
        // the dictionary entry, followed by the raw value with no scaling.
        if (attr13Index != -1) {
            Vector rows = new Vector<>(1, 1);
            StringBuffer text = new StringBuffer();
            text.append(uiDict.lookup(48));
            text.append(item.attributeValues[attr13Index]);
            TextLine line = new TextLine();
            line.color = 969327;
            line.text = text.toString();
            line.align = 1;
            rows.addElement(line);
            addTooltipRow(rows);
        }
        byte attr14Index = findAttribute((byte) 14, item.attributeIds);
        if (attr14Index != -1) {
            Vector rows = new Vector<>(1, 1);
            StringBuffer text = new StringBuffer();
            text.append(uiDict.lookup(49));
            text.append(item.attributeValues[attr14Index]);
            TextLine line = new TextLine();
            line.color = 969327;
            line.text = text.toString();
            line.align = 1;
            rows.addElement(line);
            addTooltipRow(rows);
        }
        byte attr39Index = findAttribute((byte) 39, item.attributeIds);
        if (attr39Index != -1) {
            Vector rows = new Vector<>(1, 1);
            StringBuffer text = new StringBuffer();
            text.append(uiDict.lookup(50));
            text.append(item.attributeValues[attr39Index]);
            TextLine line = new TextLine();
            line.color = 0;
            line.text = text.toString();
            line.align = 1;
            rows.addElement(line);
            addTooltipRow(rows);
        }
        byte attr40Index = findAttribute((byte) 40, item.attributeIds);
        if (attr40Index != -1) {
            Vector rows = new Vector<>(1, 1);
            StringBuffer text = new StringBuffer();
            text.append(uiDict.lookup(51));
            // The value is stored in thousandths and shown with one truncated decimal digit.
            // Example: 12345 is shown as "12.3", and 2050 as "2.0".
            text.append(item.attributeValues[attr40Index] / 1000);
            text.append(".");
            text.append(item.attributeValues[attr40Index] % 1000 / 100);
            text.append(uiDict.lookup(52));
            TextLine line = new TextLine();
            line.color = 0;
            line.text = text.toString();
            line.align = 1;
            rows.addElement(line);
            addTooltipRow(rows);
        }
        new Vector<>(1, 1);
        StringBuffer durabilityText = new StringBuffer();
        // A zero maxDurability means no durability row at all, not "0/0".
        if (item.maxDurability != 0) {
            Vector row = new Vector<>(1, 1);
            durabilityText.append(uiDict.lookup(53));
            durabilityText.append(item.durability);
            durabilityText.append("/");
            durabilityText.append(item.maxDurability);
            TextLine line = new TextLine();
            line.color = 0;
            line.text = durabilityText.toString();
            line.align = 1;
            row.addElement(line);
            addTooltipRow(row);
        }
        Vector levelRow = new Vector<>(1, 1);
        TextLine levelLine = new TextLine();
        StringBuffer levelText = new StringBuffer();
        levelText.append(uiDict.lookup(54));
        levelText.append(item.requiredLevel);
        levelText.append(uiDict.lookup(55));
        // The level line turns red only when the required level is strictly above the player's
        // level. An equal level counts as met.
        levelLine.color = item.requiredLevel > Player.current.level ? 16711680 : 0;
        levelLine.text = levelText.toString();
        levelLine.align = 0;
        levelRow.addElement(levelLine);
        addTooltipRow(levelRow);
        byte attr9Index = findAttribute((byte) 9, item.attributeIds);
        if (attr9Index != -1) {
            Vector row = new Vector<>(1, 1);
            StringBuffer text = new StringBuffer();
            text.append(uiDict.lookup(56));
            text.append(item.attributeValues[attr9Index]);
            TextLine line = new TextLine();
            line.color = 969327;
            line.text = text.toString();
            line.align = 1;
            row.addElement(line);
            addTooltipRow(row);
        }
        byte attr11Index = findAttribute((byte) 11, item.attributeIds);
        if (attr11Index != -1) {
            Vector row = new Vector<>(1, 1);
            StringBuffer text = new StringBuffer();
            text.append(uiDict.lookup(57));
            text.append(item.attributeValues[attr11Index]);
            TextLine line = new TextLine();
            line.color = 969327;
            line.text = text.toString();
            line.align = 1;
            row.addElement(line);
            addTooltipRow(row);
        }
        byte attr7Index = findAttribute((byte) 7, item.attributeIds);
        if (attr7Index != -1) {
            Vector row = new Vector<>(1, 1);
            StringBuffer text = new StringBuffer();
            text.append(uiDict.lookup(58));
            text.append(item.attributeValues[attr7Index]);
            TextLine line = new TextLine();
            line.color = 969327;
            line.text = text.toString();
            line.align = 1;
            row.addElement(line);
            addTooltipRow(row);
        }
        byte attr8Index = findAttribute((byte) 8, item.attributeIds);
        if (attr8Index != -1) {
            Vector row = new Vector<>(1, 1);
            StringBuffer text = new StringBuffer();
            text.append(uiDict.lookup(59));
            text.append(item.attributeValues[attr8Index]);
            TextLine line = new TextLine();
            line.color = 969327;
            line.text = text.toString();
            line.align = 1;
            row.addElement(line);
            addTooltipRow(row);
        }
        byte attr10Index = findAttribute((byte) 10, item.attributeIds);
        if (attr10Index != -1) {
            Vector row = new Vector<>(1, 1);
            StringBuffer text = new StringBuffer();
            text.append(uiDict.lookup(60));
            text.append(item.attributeValues[attr10Index]);
            TextLine line = new TextLine();
            line.color = 969327;
            line.text = text.toString();
            line.align = 1;
            row.addElement(line);
            addTooltipRow(row);
        }
        byte attr12Index = findAttribute((byte) 12, item.attributeIds);
        if (attr12Index != -1) {
            Vector row = new Vector<>(1, 1);
            StringBuffer text = new StringBuffer();
            text.append(uiDict.lookup(61));
            text.append(item.attributeValues[attr12Index]);
            TextLine line = new TextLine();
            line.color = 969327;
            line.text = text.toString();
            line.align = 1;
            row.addElement(line);
            addTooltipRow(row);
        }
        byte attr15Index = findAttribute((byte) 15, item.attributeIds);
        if (attr15Index != -1) {
            Vector row = new Vector<>(1, 1);
            StringBuffer text = new StringBuffer();
            // This row uses entry 106 with a literal "  +  " between label and value, rather than
            // a label that already ends in a separator. Attribute 17 below does the same with
            // entry 80.
            text.append(new StringBuffer().append(uiDict.lookup(106)).append("  +  ").toString());
            text.append(item.attributeValues[attr15Index]);
            TextLine line = new TextLine();
            line.color = 969327;
            line.text = text.toString();
            line.align = 1;
            row.addElement(line);
            addTooltipRow(row);
        }
        byte attr16Index = findAttribute((byte) 16, item.attributeIds);
        if (attr16Index != -1) {
            Vector row = new Vector<>(1, 1);
            StringBuffer text = new StringBuffer();
            text.append(uiDict.lookup(63));
            text.append(item.attributeValues[attr16Index]);
            TextLine line = new TextLine();
            line.color = 969327;
            line.text = text.toString();
            line.align = 1;
            row.addElement(line);
            addTooltipRow(row);
        }
        byte attr18Index = findAttribute((byte) 18, item.attributeIds);
        if (attr18Index != -1) {
            Vector row = new Vector<>(1, 1);
            StringBuffer text = new StringBuffer();
            text.append(uiDict.lookup(64));
            text.append(item.attributeValues[attr18Index]);
            TextLine line = new TextLine();
            line.color = 969327;
            line.text = text.toString();
            line.align = 1;
            row.addElement(line);
            addTooltipRow(row);
        }
        byte attr17Index = findAttribute((byte) 17, item.attributeIds);
        if (attr17Index != -1) {
            Vector row = new Vector<>(1, 1);
            StringBuffer text = new StringBuffer();
            text.append(new StringBuffer().append(uiDict.lookup(80)).append("  +  ").toString());
            text.append(item.attributeValues[attr17Index]);
            TextLine line = new TextLine();
            line.color = 969327;
            line.text = text.toString();
            line.align = 1;
            row.addElement(line);
            addTooltipRow(row);
        }
        // Attributes 27 to 31 each pair with the id five above (32 to 36). All five ranges share
        // label 65 and the same bonus slot. The low id must always come with its partner.
        byte attr27Index = findAttribute((byte) 27, item.attributeIds);
        byte attr32Index = findAttribute((byte) 32, item.attributeIds);
        if (attr27Index != -1) {
            Vector row = new Vector<>(1, 1);
            StringBuffer text = new StringBuffer();
            text.append(uiDict.lookup(65));
            text.append(item.attributeValues[attr27Index]);
            text.append("-");
            text.append(item.attributeValues[attr32Index]);
            // The bonus works on the truncated integer average of the range ends. Example: range
            // 10-25 averages 17. At level 2 that gives (2 * 17 * 10 + 50) / 100 = 390 / 100 = 3.
            if (upgradeLayout != 0 && item.upgradeLevels[upgradeLayout == 1 ? 2 : 4] >= 1) {
                int bonus = (item.upgradeLevels[upgradeLayout == 1 ? 2 : 4] * ((item.attributeValues[attr27Index] + item.attributeValues[attr32Index]) / 2) * 10 + 50) / 100;
                text.append("(");
                text.append(bonus);
                text.append(")");
            }
            String[] wrapped = TextLayout.wrap(text.toString(), TextLayout.wrapWidth());
            for (byte i = 0; i < wrapped.length; i++) {
                TextLine line = new TextLine();
                line.color = 0;
                line.text = wrapped[i];
                line.align = 1;
                row.addElement(line);
            }
            addTooltipRow(row);
        }
        byte attr28Index = findAttribute((byte) 28, item.attributeIds);
        byte attr33Index = findAttribute((byte) 33, item.attributeIds);
        if (attr28Index != -1) {
            Vector row = new Vector<>(1, 1);
            StringBuffer text = new StringBuffer();
            text.append(uiDict.lookup(65));
            text.append(item.attributeValues[attr28Index]);
            text.append("-");
            text.append(item.attributeValues[attr33Index]);
            if (upgradeLayout != 0 && item.upgradeLevels[upgradeLayout == 1 ? 2 : 4] >= 1) {
                int bonus = (item.upgradeLevels[upgradeLayout == 1 ? 2 : 4] * ((item.attributeValues[attr28Index] + item.attributeValues[attr33Index]) / 2) * 10 + 50) / 100;
                text.append("(");
                text.append(bonus);
                text.append(")");
            }
            String[] wrapped = TextLayout.wrap(text.toString(), TextLayout.wrapWidth());
            for (byte i = 0; i < wrapped.length; i++) {
                TextLine line = new TextLine();
                line.color = 0;
                line.text = wrapped[i];
                line.align = 1;
                row.addElement(line);
            }
            addTooltipRow(row);
        }
        byte attr29Index = findAttribute((byte) 29, item.attributeIds);
        byte attr34Index = findAttribute((byte) 34, item.attributeIds);
        if (attr29Index != -1) {
            Vector row = new Vector<>(1, 1);
            StringBuffer text = new StringBuffer();
            text.append(uiDict.lookup(65));
            text.append(item.attributeValues[attr29Index]);
            text.append("-");
            text.append(item.attributeValues[attr34Index]);
            if (upgradeLayout != 0 && item.upgradeLevels[upgradeLayout == 1 ? 2 : 4] >= 1) {
                int bonus = (item.upgradeLevels[upgradeLayout == 1 ? 2 : 4] * ((item.attributeValues[attr29Index] + item.attributeValues[attr34Index]) / 2) * 10 + 50) / 100;
                text.append("(");
                text.append(bonus);
                text.append(")");
            }
            String[] wrapped = TextLayout.wrap(text.toString(), TextLayout.wrapWidth());
            for (byte i = 0; i < wrapped.length; i++) {
                TextLine line = new TextLine();
                line.color = 0;
                line.text = wrapped[i];
                line.align = 1;
                row.addElement(line);
            }
            addTooltipRow(row);
        }
        byte attr30Index = findAttribute((byte) 30, item.attributeIds);
        byte attr35Index = findAttribute((byte) 35, item.attributeIds);
        if (attr30Index != -1) {
            Vector row = new Vector<>(1, 1);
            StringBuffer text = new StringBuffer();
            text.append(uiDict.lookup(65));
            text.append(item.attributeValues[attr30Index]);
            text.append("-");
            text.append(item.attributeValues[attr35Index]);
            if (upgradeLayout != 0 && item.upgradeLevels[upgradeLayout == 1 ? 2 : 4] >= 1) {
                int bonus = (item.upgradeLevels[upgradeLayout == 1 ? 2 : 4] * ((item.attributeValues[attr30Index] + item.attributeValues[attr35Index]) / 2) * 10 + 50) / 100;
                text.append("(");
                text.append(bonus);
                text.append(")");
            }
            String[] wrapped = TextLayout.wrap(text.toString(), TextLayout.wrapWidth());
            for (byte i = 0; i < wrapped.length; i++) {
                TextLine line = new TextLine();
                line.color = 0;
                line.text = wrapped[i];
                line.align = 1;
                row.addElement(line);
            }
            addTooltipRow(row);
        }
        byte attr31Index = findAttribute((byte) 31, item.attributeIds);
        byte attr36Index = findAttribute((byte) 36, item.attributeIds);
        if (attr31Index != -1) {
            Vector row = new Vector<>(1, 1);
            StringBuffer text = new StringBuffer();
            text.append(uiDict.lookup(65));
            text.append(item.attributeValues[attr31Index]);
            text.append("-");
            text.append(item.attributeValues[attr36Index]);
            if (upgradeLayout != 0 && item.upgradeLevels[upgradeLayout == 1 ? 2 : 4] >= 1) {
                int bonus = (item.upgradeLevels[upgradeLayout == 1 ? 2 : 4] * ((item.attributeValues[attr31Index] + item.attributeValues[attr36Index]) / 2) * 10 + 50) / 100;
                text.append("(");
                text.append(bonus);
                text.append(")");
            }
            String[] wrapped = TextLayout.wrap(text.toString(), TextLayout.wrapWidth());
            for (byte i = 0; i < wrapped.length; i++) {
                TextLine line = new TextLine();
                line.color = 0;
                line.text = wrapped[i];
                line.align = 1;
                row.addElement(line);
            }
            addTooltipRow(row);
        }
        // Extra lines come after all damage ranges and before attributes 81 and 82. Each string
        // becomes its own row, and null or empty adds nothing.
        Vector extraLines = buildExtraLines(item.upgradeLevels, item.attributeIds, item.attributeValues);
        if (extraLines != null && !extraLines.isEmpty()) {
            for (byte i = 0; i < extraLines.size(); i++) {
                Vector row = new Vector<>(1, 1);
                TextLine line = new TextLine();
                line.color = 0;
                line.text = (String) extraLines.elementAt(i);
                line.align = 1;
                row.addElement(line);
                addTooltipRow(row);
            }
        }
        byte attr81Index = findAttribute((byte) 81, item.attributeIds);
        if (attr81Index != -1) {
            Vector row = new Vector<>(1, 1);
            StringBuffer text = new StringBuffer();
            text.append(uiDict.lookup(66));
            text.append(item.attributeValues[attr81Index]);
            TextLine line = new TextLine();
            line.color = 969327;
            line.text = text.toString();
            line.align = 1;
            row.addElement(line);
            addTooltipRow(row);
        }
        byte attr82Index = findAttribute((byte) 82, item.attributeIds);
        if (attr82Index != -1) {
            Vector row = new Vector<>(1, 1);
            StringBuffer text = new StringBuffer();
            text.append(uiDict.lookup(67));
            text.append(item.attributeValues[attr82Index]);
            TextLine line = new TextLine();
            line.color = 969327;
            line.text = text.toString();
            line.align = 1;
            row.addElement(line);
            addTooltipRow(row);
        }
        // This row takes the place of the id row for items with itemId -1. It shows limitValue
        // between entries 68 and 69.
        if (item.itemId == -1) {
            Vector row = new Vector<>(1, 1);
            StringBuffer text = new StringBuffer();
            text.append(uiDict.lookup(68));
            text.append(item.limitValue);
            text.append(uiDict.lookup(69));
            TextLine line = new TextLine();
            line.color = 0;
            line.text = text.toString();
            line.align = 1;
            row.addElement(line);
            addTooltipRow(row);
        }
        // A null or empty description adds nothing. Otherwise an empty spacer row comes first,
        // then the wrapped text as one grouped row.
        if (item.description != null && !item.description.equals("")) {
            Vector row = new Vector<>(1, 1);
            TextLine line = new TextLine();
            line.color = 0;
            line.text = "";
            line.align = 1;
            row.addElement(line);
            addTooltipRow(row);
            Vector descriptionRows = new Vector<>(1, 1);
            String[] wrapped = TextLayout.wrap(item.description, TextLayout.wrapWidth());
            for (byte i = 0; i < wrapped.length; i++) {
                TextLine descriptionLine = new TextLine();
                descriptionLine.color = 4217288;
                descriptionLine.text = wrapped[i];
                descriptionLine.align = 1;
                descriptionRows.addElement(descriptionLine);
            }
            addTooltipRow(descriptionRows);
        }
        // Runs only after every row is queued, so the panel sees the full tooltip.
        showTooltip(GameState.getInstance().tooltipPanel, item, false);
    }
}
