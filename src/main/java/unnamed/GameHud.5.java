package unnamed;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The in-game HUD. It routes touches to on-screen buttons and the shortcut bar, and holds float
 * texts, notices, chat lines, state icons and teammate hp and mp.
 */
public class GameHud implements Tickable, Drawable {

   TextDict uiDict = new TextDict("GameUIDict.bin");
   TextDict roleDict = new TextDict("ORoleDict.bin");

   public short cooldownTimer = 0;

   public byte state;
   public int settingValue;
   public boolean actionPending;

   public byte[] pendingArgs;

   private static GameHud instance;//singleton 设计模式
   private final String yellowFloatPrefix = uiDict.lookup(14);
   private final String footerText = uiDict.lookup(15);
   private Vector chatLines;              //聊天对话存储 
   public boolean visible;

   public int counter;

   //飘字列表 [数值, 类型, 高度]
   private int[][] comboTable;		 
   private short[] activeEffects;
   public Hashtable itemTable;
   private boolean pendingWait = false;
   private Vector notices;                //临时公告
   private int noticeX = 0;
   private int noticeY = -20;
   private boolean hasNotice;             //有公告
   private int topBase;
   private int roleY;
  private byte alignLeft = 1;
  private byte alignRight = 2;
    private byte animFrame = 0;

   private boolean draggingFlag = false;
   private boolean dragging = false;
   public byte rows;
   public byte columns;
   public byte activeBar;

   public short barX;

   public final String titleText = uiDict.lookup(10);
   private String touchKey = "touch";
   public final String headerText = uiDict.lookup(6);
   private final String titleText2 = uiDict.lookup(1);
   public int buttonX;//左下方 功能图标
   public int bottomY;
   private int drawerButtonX;
   private int sideButtonX;
   private int closeButtonX;
   private int closeButtonY;
   private int helpButtonX;
   private int bottomRowY;
   private int drawerOffset;
   private boolean drawerOpen;
   
   public void handleTouch2() {

      switch (state) {
         // State -55 waits for any input, then returns to state 0 and leaves the waiting screen.
         case -55: {
            if (Config.getInstance().hasInput()) {
               state = 0;
               Camera.getInstance().waitDone = true;
               ScreenManager.getInstance().switchTo((byte) 7);
               PopupManager.getInstance().show((byte) -23, uiDict.lookup(104), (byte) 2);
               resume();
            }
            break;
         }
         case 0: {
            // The close button counts only in a scene or battle, and acts only when pendingArgs[2]
            // is 2. Otherwise the touch is consumed with no effect and no other region is tested.
            if ((Camera.getInstance().sceneId > 0 || PlayerCharacter.local.inBattle) && Config.getInstance().isTouchInRect(closeButtonX - 16, closeButtonY - 16, 32, 32)) {
               if (getInstance().pendingArgs[2] == 2) {
                  PlayerCharacter.local.onActionKey();
               }
            }
            else if ((Camera.getInstance().sceneId <= 0 && !PlayerCharacter.local.inBattle) || !Config.getInstance().isTouchInRect(topBase - 16, roleY - 16, 32, 32)) {
               if (Config.getInstance().isTouchInRect(buttonX - 16, bottomY - 16, 32, 32)) {
                  //模拟按下确认键
                  Config.getInstance().pressedKey=1;
                  Config.getInstance().pressedKey=0;
                  PlayerCharacter.local.onActionKey();
               }
               else if (Config.getInstance().isTouchInRect(sideButtonX - 16, bottomRowY - 16, 32, 32)) {
                  pendingWait = true;
               }
               else if (Config.getInstance().isTouchInRect(helpButtonX - 16, bottomRowY - 16, 32, 32)) {
                  ScreenManager.getInstance().switchTo((byte) 3);
                  this.actionPending = true;
                  MenuScreen.getInstance().open((byte) 42, headerText);
                  MenuScreen.getInstance().blocking = true;
                  MenuScreen.getInstance().refresh();
               }
               else if (Config.getInstance().isTouchInRect(drawerButtonX - 16, bottomY - 16, 32, 32)) {
                  drawerOpen = !drawerOpen;
              }else if (!this.drawerOpen && Config.getInstance().isTouchInRect(this.barX - 9 + 144, GameConfig.screenHeight - GameConfig.barHeight - 27, 26, 27)) {
                this.nextPage();
             }
               //快捷栏图标区
               else if (!drawerOpen && Config.getInstance().isTouchInRect(barX - 9, GameConfig.screenHeight - GameConfig.barHeight - 18, 8 * (rows+columns)+18, GameConfig.barTouchHeight)) {
                  int selectedX = Config.getInstance().touchX;
                  if (Config.getInstance().touchX > barX - 9 + 144 + 26) {
                     //跳过翻页按钮的宽度
                     selectedX = Config.getInstance().touchX - 26;
                  }
                  // Slots are 18 px wide starting at barX - 9, so touchX = barX - 9 + 40 gives
                  // slot 2. Touches past the 26 px page button at offset 144 are shifted back by
                  // 26: offset 180 becomes 154, which gives slot 8.
                  byte offset = (byte) ((selectedX - barX + 9) / 18);
                  executeAction((int) Config.getInstance().shortcutIds[offset]);
                  handleKeyAction((int) Config.getInstance().shortcutIds[offset]);
               }
               else if (Config.getInstance().touchY <= GameConfig.hudTopLimit) {
    
                  this.handleTouch();
               }
            }
            else {
               PlayerCharacter.local.onSecondaryKey();
            }

            break;
         }
      }
   }
   
   private void animateDrawer() {
      if (this.drawerOpen) {
         this.drawerOffset += 8;
         // The drawer moves 8 px per call, clamped between 0 and rows + barHeight + 5.
         if (this.drawerOffset >= this.rows + GameConfig.barHeight + 5) {
            this.drawerOffset = this.rows + GameConfig.barHeight + 5;
         }
      }
      else {
         this.drawerOffset -= 8;
         if (this.drawerOffset <= 0) {
            this.drawerOffset = 0;
         }
      }
   }
   
    private void drawDialog(Graphics g) {
        // Below mode 2 the popup is drawn, and in mode 2 the chat lines. When not dirty, the
        // animation frame resets to 0.
        if (this.dirty && this.mode < 2) {
            PopupRenderer.getInstance().draw(g);
            this.animFrame = PopupRenderer.getInstance().frame;
        }
        else if (this.dirty && this.mode == 2) {
            if (chatLines != null) {
                this.drawChatLines(g);
            }
        }
        else {
            this.animFrame = 0;
        }  
    }
    
    private boolean dirty = false;
    public byte mode = 0;
    /**
     * addFloatText
     * @param value 显示的数值
     * @param type type==0 or 1, syntax for color setting 
     */
   public void addFloatText(int value, int type) {
      if (this.comboTable == null) {
         // Only the row in a freshly created table starts at height 1. Appended rows start at
         // height 0, and drawFloatTexts skips rows whose height is not positive.
         this.comboTable = new int[1][3];
         this.comboTable[0][2] = 1;
      }
      else {//array type:  add one element
         int[][] oldTable = this.comboTable;
         this.comboTable = new int[oldTable.length + 1][3];
         System.arraycopy(oldTable, 0, this.comboTable, 0, oldTable.length);
      }
      this.comboTable[this.comboTable.length - 1][0] = value;
      this.comboTable[this.comboTable.length - 1][1] = type;
   }

   private void drawFloatTexts(Graphics g) {
      int x = PlayerCharacter.local.X - Camera.getInstance().offsetX + 30;
      int y = PlayerCharacter.local.Y - Camera.getInstance().offsetY;
      // In MIDP Graphics, 20 is TOP|LEFT and 24 is TOP|RIGHT. Near the right edge the text
      // therefore ends at x instead of starting there.
      int anchor = 20;
      //角色靠近屏幕右侧时，文字画在左边
      if (PlayerCharacter.local.screenX > ScreenInfo.getInstance().width * 3 / 4) {
         x = PlayerCharacter.local.X - Camera.getInstance().offsetX - 10;
         anchor = 24;
      }
      // Requires comboTable to be non-null, which means addFloatText has run at least once.
      for (int i = 0; i < comboTable.length; i++) {
         if (comboTable[i][2] > 0) {
            if (comboTable[i][1] == 0) {
               TextRenderer.drawOutlined(g, new StringBuffer().append(yellowFloatPrefix).append(comboTable[i][0]).toString(), x, y - comboTable[i][2],
                     16773120, 15257595, anchor);
            } else {
               TextRenderer.drawOutlined(g, new StringBuffer().append(footerText).append(comboTable[i][0]).toString(), x, y - comboTable[i][2],
                     16747008, 15592917, anchor);
            }
         }
      }
   }


    public void addNotice(String message) {
      if (this.notices.isEmpty()) {
         // Only one notice is shown at a time; a message that arrives while one is queued is
         // dropped. The notices vector must be non-null.
         this.notices.addElement(new HitEffect((byte)5, (byte)13, message, noticeX, noticeY));
         this.hasNotice = true;
      }
   }


 /**
  * 公告显示
  * @param g
  */
   private void drawMessages(Graphics g) {
      int cellBaseX = 0;
      int y = 0;
      int cellBaseY = PlayerCharacter.local.Y - Camera.getInstance().offsetY + 12;
      byte align = noticeAlign(PlayerCharacter.local.direction);
      
      if (align == alignRight) {
         cellBaseX = PlayerCharacter.local.X - Camera.getInstance().offsetX + 20;
         // y is passed to draw as the anchor: 20 (TOP|LEFT) when the notice is to the right of the
         // player, 24 (TOP|RIGHT) when it is to the left.
         y = 20;
      }
      else if (align == alignLeft) {
         cellBaseX = PlayerCharacter.local.X - Camera.getInstance().offsetX - 20;
         y = 24;
      }
      
      for (int i = 0; i < this.notices.size(); ++i) {
         HitEffect cell = (HitEffect)this.notices.elementAt(i);
         cell.draw(g, cellBaseX - cell.shiftX, cellBaseY, y);
      }
   }
   
    private byte noticeAlign(byte direction) {
      // Every direction except 4 aligns right; direction 3 just states this explicitly.
      byte align = this.alignRight;
      if (direction == 3) {
         align = this.alignRight;
      }
      else if (direction == 4) {
         align = this.alignLeft;
      }
      return align;
   }
   
   /**removeExpiredNotices
    * 
    */
   private void removeExpiredNotices() {
      if (this.notices != null) {
         // i advances only when a notice survives tick(), so a removal does not skip the element
         // that slides into its place.
         for (int i = 0; i < this.notices.size();) {
            if (((HitEffect)this.notices.elementAt(i)).tick()) {
               ++i;
            }
            else {
               this.notices.removeElementAt(i);
               // addNotice adds only to an empty list, so any removal here leaves the list empty.
               this.hasNotice = false;
            }
         }
      }
   }
   /**addChatMessage
    * @param message 消息文本
    * @param colorCode 颜色编号 1-4
    */
   public void addChatMessage(String message, byte colorCode) {
      int type = 0;
      // Codes outside 1-4 leave the color at 0.
      switch (colorCode) {
         case 1: {
            type = 16711680;
            break;
         }
         case 2: {
            type = 5642007;
            break;
         }
         case 3: {
            type = 91905;
            break;
         }
         case 4: {
            type = 255;
            break;
         }
      }
      if (this.mode == 2) {
         this.markRefresh();
      }
      String[] line = TextRenderer.wrap(message, GameConfig.chatWidth);
      if (this.chatLines == null) {
         this.chatLines = new Vector<MenuLine>(1,1);
      }
      //每行带颜色存入 Vector
      for (byte i = 0; i < line.length; i++) {
          MenuLine vElement = new MenuLine();
          vElement.color = type;
          vElement.text = line[i];
         this.chatLines.addElement(vElement);
      }
      //只保留最后 10 行
      byte remove = (byte)(chatLines.size() - 10);
      for (byte j = 0; j < remove; j++) {
            chatLines.removeElementAt(0);
      }
        
        
      // The history keeps the unwrapped message. One entry is added per call, so dropping one
      // oldest entry holds the size at maxChatHistory.
      if (Camera.getInstance().chatHistory == null) {
         Camera.getInstance().chatHistory = new Vector<MenuLine>(1,1);
      }

        MenuLine newMenu = new MenuLine();
        newMenu.color = type;
        newMenu.text = message;
        Camera.getInstance().chatHistory.addElement(newMenu);
      if (Camera.getInstance().chatHistory.size() > GameConfig.maxChatHistory) {
         Camera.getInstance().chatHistory.removeElementAt(0);
      }
      
      // A new chat message closes the active dialog. If menu 42, the one opened from the help
      // button, is current, it is unblocked and moved to state 20.
      if (Config.getInstance().activeDialog != null) {
         Config.getInstance().setDialogVisible(false);
         if (MenuScreen.getInstance().getCurrentId() == 42) {
            MenuScreen.getInstance().blocking = false;
            MenuScreen.getInstance().refresh();
            MenuScreen.getInstance().setState((byte)20);
         }
      }
   }

   public void onServerMessage(ItemData task) {
          try {
              
           // messageReady stays false while the message is handled. The catch swallows any
           // exception, so the flag is always set back to true at the end.
           Camera.getInstance().messageReady = false;
         
           // Codes 200000 and 700000 keep settingValue, which isCurrentMenu compares against.
           if (task.code != 200000 && task.code != 700000 ) {
             this.settingValue = 0;
            }
           
           if (Camera.getInstance().messageHistory == null) {
              Camera.getInstance().messageHistory = new Vector<ItemData>(1,1);
           }
           else {
              // Only the newest message of types 13, 14, 15, 17 or 22 is kept. A trailing one is
              // replaced by the incoming message rather than stacked. Type 11 is not in this list
              // even though it shares a case below with 14 and 22.
              final byte oldState = ((ItemData)Camera.getInstance().messageHistory.elementAt(Camera.getInstance().messageHistory.size() - 1)).type;
              if (oldState == 13 || oldState == 17 || oldState == 15 || oldState == 14 || oldState == 22) {
                 Camera.getInstance().messageHistory.removeElementAt(Camera.getInstance().messageHistory.size() - 1);
              }
           }
           Camera.getInstance().messageHistory.addElement(task);
           MenuScreen.getInstance().update();
             
           switch (task.type) {
               case 0:
                  break;       
                  
             case 13: {
                if (task.subType == 10 
                     || task.subType == 21
                     || task.subType == 22 
                     || task.subType == 23
                     || task.subType == 24
                     || task.subType == 25) {
                   MenuScreen.getInstance().open((byte)-43, Camera.getInstance().messageText);
                   break;
                }
                MenuScreen.getInstance().open((byte)-39, Camera.getInstance().messageText);   
                break;
             }
                case 10: {
                   MenuScreen.getInstance().rebuild();
                   break;
                }
             case 23: {
               Camera.getInstance().pendingMapId = task.mapId;
               Camera.getInstance().pendingMapParam = task.mapParam;
               Camera.getInstance().pendingMapCode = task.mapCode;
              MusicPlayer.getInstance().play((byte)21);
              break;
           }
                case 15: {
                   MenuScreen.getInstance().open((byte)-127, MenuScreen.getInstance().title);
                   MenuScreen.getInstance().setScroll((short)0);
                   MenuScreen.getInstance().scrollIndex = 0;
                   break;
                } 
                case 17: {
                   MenuScreen.getInstance().open((byte)-44, Camera.getInstance().messageText);
                  Camera.getInstance().menuMode = 3;
                   break;
                }
                
                case 11:
                case 14:
                case 22: {
                   MenuScreen.getInstance().open((byte)1, Camera.getInstance().messageText);
                   MenuScreen.getInstance().rebuild();
                   MenuScreen.getInstance().update();
                   break;
                }
                
             default: {
                BattleController.getInstance().requestUpdate((short)0, (short)0, 0);
                break;
              }
          }
            }
            catch (Exception e) {
             e.printStackTrace();
          }
           
            
            Camera.getInstance().messageReady = true;
         }
   public Actor findActorById(int id) {
      if (Camera.getInstance().actors == null) {
         Camera.getInstance().actors = new Hashtable<>();
      }
      Actor unit;
      // The lookup holds the table's monitor. It returns null for an unknown id.
      synchronized (Camera.getInstance().actors) {
         unit = (Actor) Camera.getInstance().actors.get(new Integer(id));
      }
      return unit;
   }
   /**
    * 检查当前场景 id 与设置值
    * @param stateId
    * @param value
    */
   public boolean isCurrentMenu(int stateId, int value) {
      // A scene must be loaded, and both the scene id and settingValue must match.
      if (Camera.getInstance().currentScene == null) {
         return false;
      }
      else if (Camera.getInstance().sceneId != stateId) {
         return false;
      }
      else if (this.settingValue != value) {
           return false;
      }
      return true;
   }
   public boolean isActiveStep(int val) {
      if (MenuScreen.instance == null) {
         return false;
      }  else if (MenuScreen.getInstance().getCurrentId() != val) {
         return false;
      }
      return true;
   }
   /**
    * @param turn
    * @return  bool
    */
   public boolean isActiveAction(int turn) {
      if (Config.getInstance().overlay == null) {
         return false;
      }
      else if (InputState.getInstance().selectedId != turn) {
         return false;
      }
      return true;
   }

    public void changeState(int index, byte newType) {
        InventoryItem unit = (InventoryItem)Camera.getInstance().items.elementAt(index);
        // showItemStateChange runs before unit.state is overwritten, so it receives the old state
        // as its last argument.
        this.showItemStateChange(newType, unit.id, unit.kind, unit.count, index, unit.state);
      unit.state = newType;
      BattleController.getInstance().sendStateChange((byte)2, unit.id, newType);
    }
    
    /**
    * @param id
    * @param state
    */
    public void setObjectState(Integer id, byte state) {
       
        MapObject mapObj = (MapObject)Camera.getInstance().mapObjects.get(id);

      int lastType = mapObj.state;
      // Setting the same state is a no-op: nothing is shown or sent. An object must exist for this
      // id.
      if (lastType == state) {
         return;
      }
      // The change is shown with the old state before it is overwritten, and only then sent.
      this.showObjectStateChange((byte)state, mapObj.id, 0, 0, 0, mapObj.posX, mapObj.posY, mapObj.state);
      mapObj.state = state;
      BattleController.getInstance().sendStateChange((byte)3, mapObj.id, state);
    }
    
    /**
    * @param pos
    * @param value
    */
    public void setSlotAndSend(byte pos, byte value) {
      this.assignSlotValue(pos, value);
      BattleController.getInstance().sendStateChange((byte)1, value, pos);
    }


  public void loadStateImage(short select) {
      Image img;
      if (itemTable == null) {
         itemTable = new Hashtable<Short,Image>(1);
      }
      if (!getInstance().itemTable.containsKey(new Short(select))) {
          img = ResourceLoader.loadImage(select + "", "states");
          // A failed load is not cached, so the next call tries again.
          if (img != null) {
              getInstance().itemTable.put(new Short(select), img);
          }
      }
  }
    
  public void unloadStateImage(short select) {
      Image img;
      if (itemTable == null) {
         itemTable = new Hashtable<Short,Image>(1);
      }
      if (itemTable == null || !getInstance().itemTable.containsKey(new Short(select))) {
         return;
      }
      img = ResourceLoader.loadImage(select + "", "states");
      img = null;
      getInstance().itemTable.remove(new Short(select));
      
  }
    

    public Image getStateImage(short select) {
      Image img = null;
      if (getInstance().itemTable.containsKey(new Short(select))) {
         img = (Image) getInstance().itemTable.get(new Short(select));
      }
      
      return img;
    }
     public void addActiveEffect(short effectIndex) {
         // The effect index is mapped through stateIconIds. The icon id, not the index, is what
         // gets stored and used as the image key.
         short mapId = Drawable.stateIconIds[effectIndex];
         if (activeEffects == null) {
            activeEffects = new short[1];
            activeEffects[0] = mapId;
          loadStateImage(mapId);
         }
         else {
             
            // An icon that is already present is ignored.
            for (int i = 0; i < activeEffects.length; i++) {
               if (activeEffects[i] == mapId) {
                  return;
               }
            }
            // Effect 5 is placed at the front; all others are appended.
            if (effectIndex == 5) {//5号特效排在最前
               final short[] effectsTemp = activeEffects;
               activeEffects = new short[effectsTemp.length + 1];
               System.arraycopy(effectsTemp, 0, activeEffects, 1, effectsTemp.length);
               activeEffects[0] = mapId;
              } else {
                final short[] effectsTemp = activeEffects; 
                activeEffects = new short[effectsTemp.length + 1];
                System.arraycopy(effectsTemp, 0, activeEffects, 0, effectsTemp.length);
                activeEffects[activeEffects.length - 1] = mapId;
            }
            loadStateImage(mapId);
         }
      }
      
      public void removeActiveEffect(short mapId) {
         // The parameter is an effect index; it is replaced with its icon id to match what
         // addActiveEffect stores.
         mapId = Drawable.stateIconIds[mapId];
         if (activeEffects == null) {
            return;
         }
         // A list that holds only this icon becomes null rather than an empty array.
         if (activeEffects.length != 1 || activeEffects[0] != mapId) {
            for (int i = 0; i < activeEffects.length; i++) {
               if (activeEffects[i] == mapId) {
                  final short[] effectsTemp = activeEffects;
                  activeEffects = new short[activeEffects.length - 1];
                  // Elements are copied around i. For example, removing index 1 from [a, b, c]
                  // copies a, then moves c into index 1.
                  if (i != 0) {
                     System.arraycopy(effectsTemp, 0, activeEffects, 0, i);
                  }
                  if (i != effectsTemp.length - 1) {
                     System.arraycopy(effectsTemp, i + 1, activeEffects, i, effectsTemp.length - i - 1);
                  }
                  unloadStateImage(mapId);
                  return;
               }
            }
         }
         else {
            activeEffects = null;
         }
      }

   public void setSelectedIndex(int id) {
      // The 26 slots are scanned. In the first kind-3 slot with this id, column 1 is set from
      // column 2. Other kind-3 slots that share its nonzero column 3 and have the same id get the
      // same update.
      for (byte i = 0; i < 26; ++i) {
         if (Camera.getInstance().skillSlots[i][4] == 3 && Camera.getInstance().skillSlots[i][0] == id) {
              Camera.getInstance().skillSlots[i][1] = Camera.getInstance().skillSlots[i][2];
            if (Camera.getInstance().skillSlots[i][3] != 0) {
               for (byte j = 0; j < 26; ++j) {
                  if (Camera.getInstance().skillSlots[j][4] == 3 && Camera.getInstance().skillSlots[j][3] == Camera.getInstance().skillSlots[i][3] && Camera.getInstance().skillSlots[j][0] == id) {
                      Camera.getInstance().skillSlots[j][1] = Camera.getInstance().skillSlots[j][2];   
                  }
               }
            }
            break;
         }
      }
      // This is set even when no slot matched.
      PlayerCharacter.local.cooldownMs = 1500;
   }

   public void resetCooldown(int id) {
      for (byte i = 0; i < 26; ++i) {
         if (Camera.getInstance().skillSlots[i][4] == 3 && Camera.getInstance().skillSlots[i][0] == id) {
             Camera.getInstance().skillSlots[i][1] = 0;
            if (Camera.getInstance().skillSlots[i][3] != 0) {
               for (byte j = 0; j < 26; ++j) {
                  // Unlike setSelectedIndex, slots sharing the group are cleared regardless of
                  // their id.
                  if (Camera.getInstance().skillSlots[j][4] == 3 && Camera.getInstance().skillSlots[j][3] == Camera.getInstance().skillSlots[i][3]) {
                      Camera.getInstance().skillSlots[j][1] = 0; 
                  }
               }
            }
            break;
         }
      }
   }

   public void setRecipeReady(int itemId) {
      short recipeId = 0;
      for (int i = 0; i < Camera.getInstance().items.size(); ++i) {
         final InventoryItem u = (InventoryItem)Camera.getInstance().items.elementAt(i);
         if (u.id == itemId) {
            recipeId = u.groupId;
            u.cooldown = u.cooldownMax;
            break;
         }
      }
      // A groupId of 0 means no group, so only the item itself is updated. If no item has this id,
      // nothing changes.
      if (recipeId != 0) {
          InventoryItem u;
          for (int j = 0; j < Camera.getInstance().items.size(); ++j) {
              u = (InventoryItem) Camera.getInstance().items.elementAt(j);
              if (u.groupId == recipeId) {
                  u.cooldown = u.cooldownMax;
              }
          }
      }
   }

   public void clearRecipeReady(int itemId) {
      short recipeId = 0;
      for (int i = 0; i < Camera.getInstance().items.size(); ++i) {
         final InventoryItem u = (InventoryItem)Camera.getInstance().items.elementAt(i);
         if (u.id == itemId) {
            recipeId = u.groupId;
            u.cooldown = 0;
            break;
         }
      }
      if (recipeId != 0) {
          InventoryItem u;
          for (int j = 0; j < Camera.getInstance().items.size(); ++j) {
              u = (InventoryItem) Camera.getInstance().items.elementAt(j);
              if (u.groupId == recipeId) {
                  u.cooldown = 0;
              }
          }
      }
   }

    public void insertQueueEntry(Packet u) {
        if (Camera.getInstance().teamMembers == null) {
            return;
        }
        byte index_i = 0;
        short type = 0;
        // teamMembers is kept sorted by teamId in ascending order. A new entry goes after any
        // existing entries with an equal teamId.
        for (byte i = 0; i < Camera.getInstance().teamMembers.size(); ++i) {
            type = ((Packet) Camera.getInstance().teamMembers.elementAt(i)).teamId;
            if (type > u.teamId) {
                break;
            }
            ++index_i;
        }
        Camera.getInstance().teamMembers.insertElementAt(u, index_i);
        
    }

   public void setFlagByName(String name, boolean adding) {
      final Enumeration effects = Camera.getInstance().players.elements();
      while (effects.hasMoreElements()) {
         final MapActor uEffect = (MapActor)effects.nextElement();
         // Only the first player with this name is changed.
         if (name.equals(uEffect.name)) {
            uEffect.changed = adding;
            break;
         }
      }
   }

   /**
    * 刷新同队成员的状态
    * */
    public void refreshTrackedItems() {
        byte x = 0;
        Packet p;
        String name;
        byte t = 0;

        // The local team may hold at most four other members, which is the size of this array.
        byte[] indices = new byte[4];
        
        if (Camera.getInstance().teamMembers != null) {

            for (byte i = 0; i < Camera.getInstance().teamMembers.size(); ++i) {
                name = ((Packet) Camera.getInstance().teamMembers.elementAt(i)).name;
                t = ((Packet) Camera.getInstance().teamMembers.elementAt(i)).teamId;

                // Only other members of the local player's team are tracked.
                if (!name.equals(PlayerCharacter.local.name) && t == PlayerCharacter.local.teamId) {
                    indices[x] = i;
                    x++;
                }
            }
        }

        if (x != -1) {
            Camera.getInstance().teamIndices = new byte[x];
            for (byte i = 0; i < x; i++) {
                Camera.getInstance().teamIndices[i] = indices[i];
            }

            for (byte i = 0; i < Camera.getInstance().teamIndices.length; i++) {
                p = (Packet) Camera.getInstance().teamMembers.elementAt(Camera.getInstance().teamIndices[i]);

                Enumeration actors = Camera.getInstance().players.elements();

                while (actors.hasMoreElements()) {
                    MapActor actor = (MapActor) actors.nextElement();
                    // hp and mp are copied from the player with the same name; an hp of 0 marks
                    // the member dead.
                    if (actor.name.equals(p.name)) {
                        if (actor.hp == 0) {
                            p.dead = true;
                        } else {
                            p.dead = false;
                        }
                        p.hp = actor.hp;
                        p.maxHp = actor.maxHp;
                        p.mp = actor.mp;
                        p.maxMp = actor.maxMp;
                    }
                }
            }
        } else{
            Camera.getInstance().teamIndices = null;
        }
    }

   /**
     * 更新队员的生命值
     * */

    public void applyProgress(MapActor srcSprite, int value, int maxMight) {
        Packet t;
        // teamIndices must have been built by refreshTrackedItems. Its entries index into
        // teamMembers, so that vector must not be reordered in between, for example by
        // insertQueueEntry.
        if (srcSprite == null || Camera.getInstance().teamIndices == null) {
            return;
        }
        for (byte i = 0; i < Camera.getInstance().teamIndices.length; i++) {
            byte j = Camera.getInstance().teamIndices[i];
            t = (Packet) Camera.getInstance().teamMembers.elementAt(j);
            if (t.name.equals(srcSprite.name) && t.teamId == PlayerCharacter.local.teamId) {
                if (value == 0) {
                    t.dead = true;
                } else {
                    t.dead = false;
                }
               t.hp = value;
                // A value of -1 keeps the current max hp. hp is then clamped to the max unless the
                // max is -1.
                if (maxMight != -1) {
                    t.maxHp = maxMight;
                }
                
                if (t.maxHp != -1 && t.hp > t.maxHp) {
                    t.hp = t.maxHp;
                }
                // The sprite is marked changed and only the first matching member is updated.
                srcSprite.changed = true;
                return;
            }
        }
    }

    /**
     * 更新队员的魔法值
     */
    public void applyRange(MapActor srcSprite, int mLevel, int maxLevel) {
        Packet u;
        if (srcSprite == null || Camera.getInstance().teamIndices == null) {
            return;
        }
        for (byte i = 0; i < Camera.getInstance().teamIndices.length; ++i) {
            byte j = Camera.getInstance().teamIndices[i];
            u = (Packet) Camera.getInstance().teamMembers.elementAt(j);
            if (u.name.equals(srcSprite.name) && u.teamId == PlayerCharacter.local.teamId) {
                u.mp = mLevel;
                // A value of -1 keeps the current max mp. mp is then clamped to the max unless the
                // max is -1.
                if (maxLevel != -1) {
                    u.maxMp = maxLevel;
                }
                
                if (u.maxMp != -1 && u.mp > u.maxMp) {
                   u.mp = u.maxMp;
                }
                srcSprite.changed = true;
                return;
            }
        }
    }

}
