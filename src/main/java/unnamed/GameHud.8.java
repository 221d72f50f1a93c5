package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;

// Bonus text builders, the slot table helpers and the clock of the HUD class.
public class GameHud implements Tickable, Drawable {

   /**
    * The dictionary must be declared before the string fields below it. Java runs field
    * initializers in declaration order, so those fields read it while the instance is being built.
    */
   BinDict uiDict = new BinDict("GameUIDict.bin");
   private final String titleText2 = uiDict.getString(1);
   public final String titleText = uiDict.getString(10);
   private final String footerText = uiDict.getString(15);
   public int countdown;
   public int countdownRemaining;
   private boolean dirty = false;
   public Vector items;
   public byte mode2 = 0;
   private byte hours = 0;
   private byte minutes = 0;
   private byte seconds = 0;
   private short millis = 0;


   /**
    * Texts come out in stat type order 7 to 18, not in array order, and absent types are skipped.
    * statValues must run parallel to statTypes, since the index found in one is used in the other.
    */
   private Vector buildPrimaryBonusTexts(byte[] bonusRates, byte[] statTypes, short[] statValues) {
      Vector texts = new Vector(1, 1);
      Object label = null;
      // The tier comes from the length of bonusRates. Null or fewer than four entries gives 0, so
      // no bonus is shown. Exactly four gives 1, and more than four gives 2. Tier 2 reads index 5,
      // so an array longer than four needs at least six entries.
      byte tier = (byte)(bonusRates != null?(bonusRates.length > 4?2:(bonusRates.length == 4?1:0)):0);
      // Types 7 to 14 take their rate from rateIndex and types 15 to 18 from secondRateIndex. Tier
      // 1 reads entries 0 and 3, and tier 2 reads entries 2 and 5.
      byte rateIndex = (byte)(tier == 2?2:0);
      byte secondRateIndex = (byte)(tier == 2?5:(tier == 1?3:1));
      byte index = indexOfValue((byte)7, statTypes);
      StringBuffer buffer;
      if(index != -1) {
         buffer = new StringBuffer();
         buffer.append("+").append(statValues[index]);
         // A rate below 1 shows only the base value, with no bracketed bonus.
         if(tier != 0 && bonusRates[rateIndex] >= 1) {
            // The shown rate is rate * value / 10, rounded half up. Rate 15 on value 20 gives
            // (3000 + 50) / 100 = 30, and rate 3 on value 7 gives 260 / 100 = 2.
            int bonus = ((int)bonusRates[rateIndex] * statValues[index] * 10 + 50) / 100;
            buffer.append("(").append(bonus).append(")");
         }

         buffer.append(uiDict.getString(70));
         texts.addElement(buffer.toString());
      }

      index = indexOfValue((byte)8, statTypes);
      if(index != -1) {
         buffer = new StringBuffer();
         buffer.append("+").append(statValues[index]);
         if(tier != 0 && bonusRates[rateIndex] >= 1) {
            int bonus = ((int)bonusRates[rateIndex] * statValues[index] * 10 + 50) / 100;
            buffer.append("(").append(bonus).append(")");
         }

         buffer.append(uiDict.getString(71));
         texts.addElement(buffer.toString());
      }

      index = indexOfValue((byte)9, statTypes);
      if(index != -1) {
         buffer = new StringBuffer();
         buffer.append("+").append(statValues[index]);
         if(tier != 0 && bonusRates[rateIndex] >= 1) {
            int bonus = ((int)bonusRates[rateIndex] * statValues[index] * 10 + 50) / 100;
            buffer.append("(").append(bonus).append(")");
         }

         buffer.append(uiDict.getString(72));
         texts.addElement(buffer.toString());
      }

      index = indexOfValue((byte)10, statTypes);
      if(index != -1) {
         buffer = new StringBuffer();
         buffer.append("+").append(statValues[index]);
         if(tier != 0 && bonusRates[rateIndex] >= 1) {
            int bonus = ((int)bonusRates[rateIndex] * statValues[index] * 10 + 50) / 100;
            buffer.append("(").append(bonus).append(")");
         }

         buffer.append(uiDict.getString(73));
         texts.addElement(buffer.toString());
      }

      index = indexOfValue((byte)11, statTypes);
      if(index != -1) {
         buffer = new StringBuffer();
         buffer.append("+").append(statValues[index]);
         if(tier != 0 && bonusRates[rateIndex] >= 1) {
            int bonus = ((int)bonusRates[rateIndex] * statValues[index] * 10 + 50) / 100;
            buffer.append("(").append(bonus).append(")");
         }

         buffer.append(uiDict.getString(74));
         texts.addElement(buffer.toString());
      }

      index = indexOfValue((byte)12, statTypes);
      if(index != -1) {
         buffer = new StringBuffer();
         buffer.append("+").append(statValues[index]);
         if(tier != 0 && bonusRates[rateIndex] >= 1) {
            int bonus = ((int)bonusRates[rateIndex] * statValues[index] * 10 + 50) / 100;
            buffer.append("(").append(bonus).append(")");
         }

         buffer.append(uiDict.getString(75));
         texts.addElement(buffer.toString());
      }

      index = indexOfValue((byte)13, statTypes);
      if(index != -1) {
         buffer = new StringBuffer();
         buffer.append("+").append(statValues[index]);
         if(tier != 0 && bonusRates[rateIndex] >= 1) {
            int bonus = ((int)bonusRates[rateIndex] * statValues[index] * 10 + 50) / 100;
            buffer.append("(").append(bonus).append(")");
         }

         buffer.append(uiDict.getString(76));
         texts.addElement(buffer.toString());
      }

      index = indexOfValue((byte)14, statTypes);
      if(index != -1) {
         buffer = new StringBuffer();
         buffer.append("+").append(statValues[index]);
         if(tier != 0 && bonusRates[rateIndex] >= 1) {
            int bonus = ((int)bonusRates[rateIndex] * statValues[index] * 10 + 50) / 100;
            buffer.append("(").append(bonus).append(")");
         }

         buffer.append(uiDict.getString(77));
         texts.addElement(buffer.toString());
      }

      index = indexOfValue((byte)15, statTypes);
      if(index != -1) {
         buffer = new StringBuffer();
         buffer.append("+").append(statValues[index]);
         if(tier != 0 && bonusRates[secondRateIndex] >= 1) {
            int bonus = ((int)bonusRates[secondRateIndex] * statValues[index] * 10 + 50) / 100;
            buffer.append("(").append(bonus).append(")");
         }

         buffer.append(uiDict.getString(78));
         texts.addElement(buffer.toString());
      }

      index = indexOfValue((byte)16, statTypes);
      if(index != -1) {
         buffer = new StringBuffer();
         buffer.append("+").append(statValues[index]);
         if(tier != 0 && bonusRates[secondRateIndex] >= 1) {
            int bonus = ((int)bonusRates[secondRateIndex] * statValues[index] * 10 + 50) / 100;
            buffer.append("(").append(bonus).append(")");
         }

         buffer.append(uiDict.getString(79));
         texts.addElement(buffer.toString());
      }

      index = indexOfValue((byte)17, statTypes);
      if(index != -1) {
         buffer = new StringBuffer();
         buffer.append("+").append(statValues[index]);
         if(tier != 0 && bonusRates[secondRateIndex] >= 1) {
            int bonus = ((int)bonusRates[secondRateIndex] * statValues[index] * 10 + 50) / 100;
            buffer.append("(").append(bonus).append(")");
         }

         buffer.append(uiDict.getString(80));
         texts.addElement(buffer.toString());
      }

      index = indexOfValue((byte)18, statTypes);
      if(index != -1) {
         buffer = new StringBuffer();
         buffer.append("+").append(statValues[index]);
         if(tier != 0 && bonusRates[secondRateIndex] >= 1) {
            int bonus = ((int)bonusRates[secondRateIndex] * statValues[index] * 10 + 50) / 100;
            buffer.append("(").append(bonus).append(")");
         }

         buffer.append(uiDict.getString(81));
         texts.addElement(buffer.toString());
      }

      return texts;
   }

   /**
    * Same layout and rounding as the primary texts, for stat types 20 to 24.
    */
   private Vector buildSecondaryBonusTexts(byte[] bonusRates, byte[] statTypes, short[] statValues) {
      byte tier = 0;
      if(bonusRates != null) {
         tier = (byte)(bonusRates.length > 4?2:(bonusRates.length == 4?1:0));
      }

      // Tier 1 reads rate entry 1 and tier 2 reads entry 3. The value 2 for tier 0 is never read,
      // because tier 0 skips the bonus.
      byte rateIndex = (byte)(tier == 2?3:(tier == 1?1:2));
      Vector texts = new Vector(1, 1);
      Object label = null;
      byte index = indexOfValue((byte)20, statTypes);
      StringBuffer buffer;
      if(index != -1) {
         buffer = new StringBuffer();
         buffer.append("+").append(statValues[index]);
         if(tier != 0 && bonusRates[rateIndex] >= 1) {
            int bonus = ((int)bonusRates[rateIndex] * statValues[index] * 10 + 50) / 100;
            buffer.append("(").append(bonus).append(")");
         }

         buffer.append(uiDict.getString(82));
         texts.addElement(buffer.toString());
      }

      index = indexOfValue((byte)21, statTypes);
      if(index != -1) {
         buffer = new StringBuffer();
         buffer.append("+").append(statValues[index]);
         if(tier != 0 && bonusRates[rateIndex] >= 1) {
            int bonus = ((int)bonusRates[rateIndex] * statValues[index] * 10 + 50) / 100;
            buffer.append("(").append(bonus).append(")");
         }

         buffer.append(uiDict.getString(83));
         texts.addElement(buffer.toString());
      }

      index = indexOfValue((byte)22, statTypes);
      if(index != -1) {
         buffer = new StringBuffer();
         buffer.append("+").append(statValues[index]);
         if(tier != 0 && bonusRates[rateIndex] >= 1) {
            int bonus = ((int)bonusRates[rateIndex] * statValues[index] * 10 + 50) / 100;
            buffer.append("(").append(bonus).append(")");
         }

         buffer.append(uiDict.getString(84));
         texts.addElement(buffer.toString());
      }

      index = indexOfValue((byte)23, statTypes);
      if(index != -1) {
         buffer = new StringBuffer();
         buffer.append("+").append(statValues[index]);
         if(tier != 0 && bonusRates[rateIndex] >= 1) {
            int bonus = ((int)bonusRates[rateIndex] * statValues[index] * 10 + 50) / 100;
            buffer.append("(").append(bonus).append(")");
         }

         buffer.append(uiDict.getString(85));
         texts.addElement(buffer.toString());
      }

      index = indexOfValue((byte)24, statTypes);
      if(index != -1) {
         buffer = new StringBuffer();
         buffer.append("+").append(statValues[index]);
         if(tier != 0 && bonusRates[rateIndex] >= 1) {
            int bonus = ((int)bonusRates[rateIndex] * statValues[index] * 10 + 50) / 100;
            buffer.append("(").append(bonus).append(")");
         }

         buffer.append(uiDict.getString(86));
         texts.addElement(buffer.toString());
      }

      return texts;
   }


   /**
    * Returns the first match only, so a later duplicate type is never found. A null array gives
    * -1.
    */
   public byte indexOfValue(byte value, byte[] values) {
      if(values != null) {
         for(byte i = 0; i < values.length; ++i) {
            if(values[i] == value) {
               return i;
            }
         }
      }

      return -1;
   }

   /**
    * A type missing from types yields 0 rather than an error.
    */
   public short getValueFor(byte type, byte[] types, short[] values) {
      byte notFound = -1;
      short value = 0;
      byte index = getInstance().indexOfValue(type, types);
      if(index == notFound) {
         value = 0;
      } else {
         value = values[index];
      }

      return value;
   }


   /**
    * Positions 0 to 7 have their own labels, and any other value shares the default label.
    */
   private String getSlotName(byte position) {
      switch(position) {
      case 0:
         return uiDict.getString(87);
      case 1:
         return uiDict.getString(88);
      case 2:
         return uiDict.getString(89);
      case 3:
         return uiDict.getString(90);
      case 4:
         return uiDict.getString(91);
      case 5:
         return uiDict.getString(92);
      case 6:
         return uiDict.getString(93);
      case 7:
         return uiDict.getString(94);
      default:
         return uiDict.getString(95);
      }
   }

   private void readCurrentTime() {
      Date now = new Date();
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(now);
      // Calendar fields 11, 12 and 13 are HOUR_OF_DAY, MINUTE and SECOND, so hours run 0 to 23.
      hours = (byte)calendar.get(11);
      minutes = (byte)calendar.get(12);
      seconds = (byte)calendar.get(13);
      formatTime();
   }

   /**
    * Each part is padded to two digits, so 9:05:03 becomes "09 : 05 : 03".
    */
   private void formatTime() {
      StringBuffer buffer = new StringBuffer();
      buffer.append(hours < 10?"0" + hours:"" + hours);
      buffer.append(" : ");
      buffer.append(minutes < 10?"0" + minutes:"" + minutes);
      buffer.append(" : ");
      buffer.append(seconds < 10?"0" + seconds:"" + seconds);
   }

   private void advanceTime(int delta) {
      millis += delta;
      // At most one second is carried per call and the rest of millis is kept for the next call.
      // Millis 950 plus a delta of 80 gives 30 and one extra second.
      if(millis >= 1000) {
         millis -= 1000;
         ++seconds;
         if(seconds >= 60) {
            seconds -= 60;
            ++minutes;
            if(minutes >= 60) {
               minutes -= 60;
               ++hours;
               if(hours >= 24) {
                  hours -= 24;
               }
            }
         }

         // The text is rebuilt only while the screen state is 2. Ticks on other screens still
         // advance the clock.
         if(Settings.screenState == 2) {
            formatTime();
         }
      }

   }


   /**
    * Nothing is added for a member without a name. The entry is a blank line, the name, four slot
    * labels separated by "/" on one line, then the wrapped description.
    */
   private void buildPartyEntry(Hashtable members, PartyMember member, boolean compare) {
      if(member.name != null) {
         Object firstLabel = null;
         Object secondLabel = null;
         Vector line = new Vector(1, 1);
         TextSegment segment = new TextSegment();
         segment.color = 0;
         segment.text = "";
         segment.lineEnd = 1;
         line.addElement(segment);
         appendEntries(line);
         line = new Vector(1, 1);
         segment = new TextSegment();
         segment.color = member.nameColor;
         segment.text = member.name;
         segment.lineEnd = 1;
         line.addElement(segment);
         appendEntries(line);
         byte matches = 0;
         line = new Vector(1, 1);
         byte position;
         // In compare mode a label is drawn in colour 0 when the member at that position has the
         // same name, and in 6579300 otherwise. The description uses 4217288 only when all four
         // positions match.
         if(compare) {
            for(position = 0; position < 4; ++position) {
               if(members.containsKey(new Integer(position))) {
                  String otherName = ((PartyMember)members.get(new Integer(position))).name;
                  if(otherName != null && otherName.equals(member.name)) {
                     segment = new TextSegment();
                     segment.color = 0;
                     segment.text = this.getSlotName(position);
                     // Only the fourth label ends the line, and that line is handed to
                     // appendEntries once it is complete.
                     segment.lineEnd = (byte)(position == 3?1:0);
                     line.addElement(segment);
                     ++matches;
                  } else {
                     segment = new TextSegment();
                     segment.color = 6579300;
                     segment.text = this.getSlotName(position);
                     segment.lineEnd = (byte)(position == 3?1:0);
                     line.addElement(segment);
                  }
               } else {
                  segment = new TextSegment();
                  segment.color = 6579300;
                  segment.text = this.getSlotName(position);
                  segment.lineEnd = (byte)(position == 3?1:0);
                  line.addElement(segment);
               }

               if(position != 3) {
                  segment = new TextSegment();
                  segment.color = 0;
                  segment.text = "/";
                  segment.lineEnd = 0;
                  line.addElement(segment);
               } else {
                  appendEntries(line);
               }
            }
         } else {
            for(position = 0; position < 4; ++position) {
               segment = new TextSegment();
               // Without compare, only the member's own position is drawn in colour 0.
               segment.color = member.position == position?0:6579300;
               segment.text = this.getSlotName(position);
               segment.lineEnd = (byte)(position == 3?1:0);
               line.addElement(segment);
               if(position != 3) {
                  segment = new TextSegment();
                  segment.color = 0;
                  segment.text = "/";
                  segment.lineEnd = 0;
                  line.addElement(segment);
               } else {
                  appendEntries(line);
               }
            }
         }

         String[] lines = TextRenderer.wrap(member.description, TextRenderer.getWrapWidth());

         for(byte i = 0; i < lines.length; ++i) {
            line = new Vector(1, 1);
            segment = new TextSegment();
            segment.color = matches == 4?4217288:6579300;
            segment.text = lines[i];
            segment.lineEnd = 1;
            line.addElement(segment);
            appendEntries(line);
         }

      }
   }

   /**
    * Each slot row has six columns. Column 4 is the kind: 0 empty, 1 code, 2 inventory reference,
    * 3 item with its own values. Column 0 holds the id or code, and column 3 holds the inventory
    * index for kind 2. data must have 26 rows of at most six entries.
    */
   public void loadSlots(int[][] data, short[] iconIds, String[] names) {
      GameState.getInstance().slotData = new int[26][6];
      GameState.getInstance().slotIcons = new Image[26];
      GameState.getInstance().slotNames = new String[26];
      GameState.getInstance().slotIconIds = new short[26];
      boolean needsRelink = false;

      for(byte slot = 0; slot < 26; ++slot) {
         // With no inventory to link against, a reference row is reset to empty. This also writes
         // into the caller's data array.
         if(data[slot][4] == 2) {
            if(GameState.getInstance().inventory != null) {
               needsRelink = true;
            } else {
               data[slot][4] = 0;
            }
         } else if(data[slot][4] == 3) {
            GameState.getInstance().slotIconIds[slot] = iconIds[slot];
            GameState.getInstance().slotIcons[slot] = SpriteFactory.load(iconIds[slot] + "", ScreenManager.getItemIconSet());
            GameState.getInstance().slotNames[slot] = names[slot];
         }

         for(byte column = 0; column < data[slot].length; ++column) {
            GameState.getInstance().slotData[slot][column] = data[slot][column];
         }
      }

      // Relinking runs only after every row has been copied, because it reads slotData rather than
      // data.
      if(needsRelink) {
         this.refreshSlotLinks();
      }

      this.refreshItemSlots();
   }

   public void refreshSlotLinks() {
      byte slot;
      if(GameState.getInstance().inventory != null) {
         // Every item first loses its slot, so afterwards only items still referenced by a slot
         // carry a slotIndex.
         for(int i = 0; i < GameState.getInstance().inventory.size(); ++i) {
            ((InventoryItem)GameState.getInstance().inventory.elementAt(i)).slotIndex = -1;
         }
      }

      for(slot = 0; slot < 26; ++slot) {
         // Reference slots are matched by item id to the first inventory entry with that id, and
         // its current index is stored in column 3. This loop needs a non-null inventory whenever
         // a kind-2 slot exists.
         if(GameState.getInstance().slotData[slot][4] == 2) {
            int index;
            for(index = 0; index < GameState.getInstance().inventory.size(); ++index) {
               InventoryItem item = (InventoryItem)GameState.getInstance().inventory.elementAt(index);
               if(item.id == GameState.getInstance().slotData[slot][0]) {
                  GameState.getInstance().slotData[slot][3] = index;
                  GameState.getInstance().slotData[slot][4] = 2;
                  GameState.getInstance().slotData[slot][1] = 0;
                  GameState.getInstance().slotData[slot][2] = 0;
                  GameState.getInstance().slotIcons[slot] = SpriteFactory.load(item.iconId + "", ScreenManager.getItemIconSet());
                  GameState.getInstance().slotIconIds[slot] = item.iconId;
                  GameState.getInstance().slotNames[slot] = item.name;
                  item.slotIndex = slot;
                  break;
               }
            }

            // the linked item is no longer in the inventory
            if(index >= GameState.getInstance().inventory.size()) {
               this.clearSlot(slot);
            }
         }
      }

   }

   public void refreshItemSlots() {
      for(byte slot = 0; slot < 26; ++slot) {
         if(GameState.getInstance().slotData[slot][4] == 1) {
            // Code slots are rebuilt from the code in column 0 alone, so only the code needs to
            // survive loading.
            GameState.getInstance().slotIconIds[slot] = (short)this.decodeCode((byte)GameState.getInstance().slotData[slot][0]);
            GameState.getInstance().slotIcons[slot] = SpriteFactory.load(this.decodeCode((byte)GameState.getInstance().slotData[slot][0]) + "", ScreenManager.getCodeIconSet());
            GameState.getInstance().slotNames[slot] = this.getNameByCode((byte)GameState.getInstance().slotData[slot][0]);
         }
      }

   }

   public void clearSlot(byte slot) {
      int index;
      if(GameState.getInstance().slotData[slot][4] == 2) {
         index = GameState.getInstance().slotData[slot][3];
         // The item is unlinked only if the stored index is still in range and still holds the
         // same id. The inventory may have shifted since the link was made.
         if(index < GameState.getInstance().inventory.size() && GameState.getInstance().slotData[slot][0] == ((InventoryItem)GameState.getInstance().inventory.elementAt(index)).id) {
            ((InventoryItem)GameState.getInstance().inventory.elementAt(index)).slotIndex = -1;
         }
      } else if(GameState.getInstance().slotData[slot][4] == 3 && (this.isActiveStep(36) || this.isActiveStep(38) || this.isActiveStep(39))) {
         Enumeration members = GameState.getInstance().partyMembers.elements();

         while(members.hasMoreElements()) {
            PartyMember member = (PartyMember)members.nextElement();
            if(member.shortcutSlot == slot) {
               member.shortcutSlot = -1;
            }
         }
      }

      // All five columns, the icon, the icon id and the name are reset, so a cleared slot reads as
      // empty kind 0.
      GameState.getInstance().slotData[slot][4] = 0;
      GameState.getInstance().slotData[slot][0] = 0;
      GameState.getInstance().slotData[slot][1] = 0;
      GameState.getInstance().slotData[slot][2] = 0;
      GameState.getInstance().slotData[slot][3] = 0;
      GameState.getInstance().slotIcons[slot] = null;
      GameState.getInstance().slotIconIds[slot] = 0;
      GameState.getInstance().slotNames[slot] = null;
   }

   public void setSlotItem(byte slot, int id, int column1, int column2, int column3, short iconId, String name, byte previousSlot) {
      // A previousSlot of -1 means the entry was not in a slot before. Otherwise the old slot is
      // emptied so the entry sits in one slot only.
      if(previousSlot != -1) {
         this.clearSlot(previousSlot);
      }

      // A reference is cleared so its inventory item drops its slotIndex. A kind-3 slot is cleared
      // only under the same steps as in clearSlot, otherwise its fields are just overwritten.
      if(GameState.getInstance().slotData[slot][4] == 2 || GameState.getInstance().slotData[slot][4] == 3 && (this.isActiveStep(36) || this.isActiveStep(38) || this.isActiveStep(39))) {
         this.clearSlot(slot);
      }

      GameState.getInstance().slotData[slot][0] = id;
      GameState.getInstance().slotData[slot][1] = column1;
      GameState.getInstance().slotData[slot][2] = column2;
      GameState.getInstance().slotData[slot][3] = column3;
      // An iconId of -1 keeps whatever icon the slot already had.
      if(iconId != -1) {
         GameState.getInstance().slotIconIds[slot] = iconId;
         GameState.getInstance().slotIcons[slot] = SpriteFactory.load(iconId + "", ScreenManager.getItemIconSet());
      }

      GameState.getInstance().slotNames[slot] = name;
      GameState.getInstance().slotData[slot][4] = 3;
   }

   public void updateSlotValues(byte slot, int column1, int column2, int column3) {
      // Only kind-3 slots take new values, and every other kind is left unchanged.
      if(GameState.getInstance().slotData[slot][4] == 3) {
         GameState.getInstance().slotData[slot][1] = column1;
         GameState.getInstance().slotData[slot][2] = column2;
         GameState.getInstance().slotData[slot][3] = column3;
      }

   }

   public void setSlotReference(byte slot, int id, short iconId, String name, int inventoryIndex, byte previousSlot) {
      if(previousSlot != -1) {
         this.clearSlot(previousSlot);
      }

      this.clearSlot(slot);
      GameState.getInstance().slotData[slot][0] = id;
      GameState.getInstance().slotData[slot][1] = 0;
      GameState.getInstance().slotData[slot][2] = 0;
      // An inventoryIndex of -1 leaves column 3 at the 0 set by clearSlot. refreshSlotLinks fills
      // in the real index.
      if(inventoryIndex != -1) {
         GameState.getInstance().slotData[slot][3] = inventoryIndex;
      }

      GameState.getInstance().slotIconIds[slot] = iconId;
      GameState.getInstance().slotIcons[slot] = SpriteFactory.load(iconId + "", ScreenManager.getItemIconSet());
      GameState.getInstance().slotNames[slot] = name;
      GameState.getInstance().slotData[slot][4] = 2;
   }

   public void assignSlotValue(byte slot, byte code) {
      byte other;
      // A code may sit in only one code slot, so the slot already holding it is emptied first. If
      // that slot is the target, it is simply cleared twice.
      for(other = 0; other < 26; ++other) {
         if(GameState.getInstance().slotData[other][4] == 1 && GameState.getInstance().slotData[other][0] == code) {
            this.clearSlot(other);
            break;
         }
      }

      this.clearSlot(slot);
      GameState.getInstance().slotData[slot][0] = code;
      GameState.getInstance().slotData[slot][1] = 0;
      GameState.getInstance().slotData[slot][2] = 0;
      GameState.getInstance().slotData[slot][3] = 0;
      GameState.getInstance().slotIconIds[slot] = (short)(byte)GameState.getInstance().slotData[slot][0];
      GameState.getInstance().slotIcons[slot] = SpriteFactory.load(this.decodeCode((byte)GameState.getInstance().slotData[slot][0]) + "", ScreenManager.getCodeIconSet());
      GameState.getInstance().slotNames[slot] = this.getNameByCode(code);
      GameState.getInstance().slotData[slot][4] = 1;
   }
}
