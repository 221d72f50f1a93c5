package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class PacketHandler {
	private StringTable strings = Resources.strings;
	private StringTable faceDictFile = new StringTable("TempFaceDictTwo.bin");

	public PacketHandler() {
	}

	public short parsePacket(byte[] data) {
		short packetId = -1;
		try {
			DataInputStream in = new DataInputStream(
					new ByteArrayInputStream(data));
			packetId = in.readShort();
			switch (packetId) {
			case 755: {
				String updateText = in.readUTF();
				String serverVersion = in.readUTF();
				GameConfig.updateInfo = in.readUTF();
				if (GameConfig.version.compareTo(serverVersion) >= 0) {
					String notice = new StringBuffer().append(strings.lookup(14))
							.append(updateText).toString();
					ScreenManager.getInstance().show((byte) 7);
					DialogManager.getInstance().show((byte) 120, notice,
							(byte) 2);
					break;
				}
				String notice = new StringBuffer().append(strings.lookup(15))
						.append(updateText).toString();
				ScreenManager.getInstance().show((byte) 7);
				DialogManager.getInstance().show((byte) 110, notice, (byte) 2);
				break;
			}

			case 756: {
				String savedName = in.readUTF();
				String savedValue = in.readUTF();
				SavedData.setEnabled(true);
				SavedData.write(savedName, savedValue, SavedData.storeName);
				break;
			}

			case 1033: {
				int actorId = in.readInt();
				byte status = in.readByte();
				int startValue = in.readInt();
				int endValue = in.readInt();
				if (Camera.getInstance().actors != null) {
					MapActor actor = (MapActor) Camera.getInstance().actors
							.get(new Integer(actorId));
					if (actor != null) {
						actor.status = status;
						actor.lastY = startValue;
						actor.lastX = startValue;
						actor.moveY = endValue;
						actor.moveX = endValue;
						actor.setAnimation((byte) 3, (byte) 1);
						if (actor.id == PlayerCharacter.instance.id) {
							Config.getInstance().showMessage(
									new StringBuffer()
											.append(GameConfig.statusPrefix)
											.append(Role.statusName(status))
											.toString(), 16642234);
						}
					}
				}
				break;
			}

			case 1040: {
				int actorId = in.readInt();
				int newLastX = in.readInt();
				int newLastY = in.readInt();
				int newMoveX = in.readInt();
				int newMoveY = in.readInt();
				byte firstStep = in.readByte();
				byte secondStep = in.readByte();
				MapActor actor = (MapActor) Camera.getInstance().actors
						.get(new Integer(actorId));
				if (actor != null) {
					if (actor.state == 5) {
						actor.lastX = newLastX;
						actor.lastY = newLastY;
						actor.moveX = newMoveX;
						actor.moveY = newMoveY;
						actor.applyMove(firstStep, secondStep);
						if (actor.id == PlayerCharacter.instance.id) {
							GameMap.getInstance().centerOn(
									(int) PlayerCharacter.instance.tileX,
									(int) PlayerCharacter.instance.tileY);
							GameController.getInstance().activeTitle = null;
						}
						actor.moved = true;
					}
					actor.pendingAction = -1;
				}
				break;
			}

			case 1041:
				ScreenManager.getInstance().closeAll();
				ScreenManager.getInstance().changeScreen(7);
				SessionFlow.getInstance().restart();
				break;

			case 1042: {
				int[][] skillData = new int[26][5];
				short[] skillIcons = new short[26];
				String[] skillNames = new String[26];
				for (byte b = 0; b < 26; b++) {
					byte entryType = in.readByte();
					if (entryType == 1) {
						skillData[b][4] = 1;
						skillData[b][0] = in.readInt();
					} else if (entryType == 2) {
						skillData[b][4] = 2;
						skillData[b][0] = in.readInt();
					} else if (entryType == 3) {
						skillData[b][4] = 3;
						skillData[b][0] = in.readInt();
						skillNames[b] = in.readUTF();
						skillIcons[b] = in.readShort();
						int cooldown = in.readInt();
						if (cooldown > 0) {
							skillData[b][2] = cooldown * 1000;
							skillData[b][1] = in.readInt() * 1000;
							skillData[b][3] = in.readShort();
						}
					}
				}
				GameController.getInstance().setSkillSlots(skillData,
						skillIcons, skillNames);
				break;
			}

			case 1049: {
				in.readInt();
				in.readByte();
				int flag = in.readByte() == 0 ? 1 : 0;
				in.readByte();
				break;
			}

			case 1056:
				in.readInt();
				GameController.getInstance().openPanel((byte) 61,
						"\u6218\u6597\u6280\u80fd");
				MenuScreen.getInstance().clear();
				MenuScreen.getInstance().tab = 2;
				break;

			case 1057: {
				Hashtable loadedItems = new Hashtable();
				byte itemCount = in.readByte();
				if (itemCount > 0) {
					for (int i = 0; i < itemCount; i++) {
						Item item = new Item();
						item.id = in.readInt();
						item.slot = in.readShort();
						item.extraValue = in.readShort();
						item.typeIdx = in.readByte();
						item.name = in.readUTF();
						item.desc = in.readUTF();
						GameController.getInstance().setRef(item.slot, "prop");
						loadedItems.put(new Integer(i), item);
					}
				}
				Camera.getInstance().items = loadedItems;
				if (Config.getInstance().screen != null
						&& MenuScreen.getInstance().panelId == 61
						&& MenuScreen.getInstance().panelMode == 2
						&& !Camera.getInstance().items.isEmpty()) {
					MenuScreen.getInstance().openList(Menus.itemMenu,
							(short) 0, 0);
					MenuScreen.getInstance().grid.setItems(
							Camera.getInstance().items);
				}
				break;
			}

			case 1059: {
				int interval = in.readInt();
				in.readUTF();
				in.readUTF();
				short intervalKind = in.readShort();
				Camera.interval = interval * 1000;
				Camera.intervalKind = intervalKind;
				break;
			}

			case 5121:
				String serverMsg = in.readUTF();
				Camera.getInstance().connected = true;
				Resources.getInstance().load(
						Resources.getInstance().defaultImage);
				if (GameConfig.mode != 1) {
					ScreenManager.getInstance().show((byte) 7);
					DialogManager.getInstance().show((byte) 7,
							strings.lookup(16), (byte) 2);
				} else {
					if (MusicPlayer.getInstance() != null) {
						MusicPlayer.getInstance().stop();
					}
					ScreenManager.getInstance().show((byte) 7);
					DialogManager.getInstance().show((byte) 7, serverMsg,
							(byte) 2);
				}
				break;

			case 6659:
				byte category = in.readByte();
				Item itemNotify = ItemIO.getInstance().readItem(in, true);
				if (GameController.getInstance().hasFlag(category)
						&& Camera.getInstance().items != null) {
					ItemIO.getInstance().clearItems();
					Camera.getInstance().items.remove(new Integer(
							itemNotify.key));
					GameController.getInstance().setRef(itemNotify.slot, "prop");
					Camera.getInstance().items.put(new Integer(itemNotify.key),
							itemNotify);
				}
				break;

			case 6661:
				ItemIO.getInstance().clearAll();
				break;

			case 6662:
				byte cat = in.readByte();
				byte action = in.readByte();
				int refId = in.readInt();
				if (Camera.getInstance().ownerId == Camera.getInstance().player.id) {
					ItemData itemData = (ItemData) Camera.getInstance().itemStack
							.elementAt(Camera.getInstance().itemStack.size()
									- 1);
					if (itemData.rarity == cat) {
						ItemIO.getInstance().clearItems();
						switch (itemData.kind) {
						default:
							if (Camera.getInstance().slots == null
									|| Camera.getInstance().slots.isEmpty()) {
								break;
							}
							if (action == 0) {
								Camera.getInstance().slots
										.removeElementAt(refId);
								if (MenuScreen.getInstance().hasSelection()) {
									MenuScreen.getInstance().count = (short) Camera
											.getInstance().slots.size();
									MenuScreen.getInstance().setPage(
											MenuScreen.getInstance().count,
											MenuScreen.getInstance()
													.getSelected(),
											(short) MenuScreen.getInstance().scrollOffset);
								}
							} else {
								int size = Camera.getInstance().slots.size();
								for (short i = 0; i < (short) size; i++) {
									if (((Item) Camera.getInstance().slots
											.elementAt(i)).id == refId) {
										Camera.getInstance().slots
												.removeElementAt(i);
										if (MenuScreen.getInstance()
												.hasSelection()) {
											MenuScreen.getInstance().count = (short) Camera
													.getInstance().slots.size();
											MenuScreen.getInstance().setPage(
													MenuScreen.getInstance().count,
													MenuScreen.getInstance()
															.getSelected(),
													(short) MenuScreen
															.getInstance().scrollOffset);
										}
										break;
									}
								}
							}
							break;

						case 13:
							if (Camera.getInstance().items == null
									|| Camera.getInstance().items.isEmpty()
									|| action != 1) {
								break;
							}
							Camera.getInstance().items.remove(new Integer(
									refId));
							if (Camera.getInstance().items.isEmpty()) {
								Camera.getInstance().items = null;
								MenuScreen.getInstance().resetPage(1, 100,
										2);
							}
							break;

						case 17:
							if (Camera.getInstance().slots != null) {
								if (action == 0) {
									Camera.getInstance().slots
											.removeElementAt(refId);
									if (MenuScreen.getInstance()
											.hasSelection()) {
										MenuScreen.getInstance().count = (short) Camera
												.getInstance().slots.size();
										MenuScreen.getInstance().setPage(
												MenuScreen.getInstance().count,
												MenuScreen.getInstance()
														.getSelected(),
												(short) MenuScreen.getInstance().scrollOffset);
									}
								} else {
									for (short i = 0; i < Camera.getInstance().slots
											.size(); i++) {
										if (((Slot) Camera.getInstance().slots
												.elementAt(i)).id == refId) {
											Camera.getInstance().slots
													.removeElementAt(i);
											MenuScreen.getInstance()
													.hasSelection();
											break;
										}
									}
								}
							}
							break;
						}
					}
				}
				break;

			case 3332:
				byte typed = in.readByte();
				int targetId = in.readInt();
				Role target = null;
				if (typed == 2 && Camera.getInstance().actors != null) {
					target = (Role) Camera.getInstance().actors
							.get(new Integer(targetId));
				} else if (typed == 3 && Camera.getInstance().pets != null) {
					target = (Role) Camera.getInstance().pets
							.get(new Integer(targetId));
				}
				if (target != null) {
					byte newMode = in.readByte();
					if (typed == 2) {
						target.setMode(newMode);
					}
				}
				break;

			case 3080:
				int eventId = in.readInt();
				int posX = in.readInt();
				int posY = in.readInt();
				int w = in.readInt();
				int h = in.readInt();
				if (Camera.getInstance().actors != null) {
					GameController.getInstance().setPos(eventId, posX, posY);
					GameController.getInstance().setSize(eventId, w, h);
				}
				break;

			case 3593:
				int buffId = in.readInt();
				if (Camera.getInstance().buffs != null) {
					for (int i = 0; i < Camera.getInstance().buffs.size(); i++) {
						BuffRecord buff = (BuffRecord) Camera.getInstance().buffs
								.elementAt(i);
						if (buff.id == buffId) {
							buff.duration = in.readInt() * 1000;
							buff.remaining = in.readInt() * 1000;
							buff.slotA = in.readShort();
							buff.slotB = in.readByte();
							buff.slotC = in.readShort();
							short slotD = in.readShort();
							byte hpVal = in.readByte();
							byte spVal = in.readByte();
							if (slotD != 0) {
								buff.value = slotD;
								buff.valueType = 0;
							} else if (hpVal != 0) {
								buff.value = hpVal;
								buff.valueType = 1;
							} else if (spVal != 0) {
								buff.value = spVal;
								buff.valueType = 2;
							}
							break;
						}
					}
				}
				break;

			case 3588:
				byte listType = in.readByte();
				String eventName = in.readUTF();
				if (listType == 1) {
					if (Camera.getInstance().buffs != null) {
						for (int i = 0; i < Camera.getInstance().buffs.size(); i++) {
							BuffRecord buff = (BuffRecord) Camera.getInstance().buffs
									.elementAt(i);
							if (buff.key.equals(eventName)) {
								buff.id = in.readInt();
								buff.kind = in.readByte();
								buff.source = in.readByte();
								buff.owner = in.readUTF();
								if (in.readByte() == 1) {
									buff.extra = in.readUTF();
								} else {
									buff.extra = "";
								}
								buff.power = in.readShort();
								buff.expire = in.readInt();
								buff.flags = in.readByte();
								PlayerCharacter.instance.level = in.readShort();
								buff.duration = in.readInt() * 1000;
								if (buff.remaining > buff.duration) {
									buff.remaining = buff.duration;
								}
								buff.slotA = in.readShort();
								BuffRecord.apply(buff);
								buff.slotD = in.readByte();
								buff.slotB = in.readByte();
								buff.slotC = in.readShort();
								short hp = in.readShort();
								byte sp = in.readByte();
								byte sta = in.readByte();
								if (hp != 0) {
									buff.value = hp;
									buff.valueType = 0;
								} else if (sp != 0) {
									buff.value = sp;
									buff.valueType = 1;
								} else if (sta != 0) {
									buff.value = sta;
									buff.valueType = 2;
								}
								if (buff.slot != -1) {
									Camera.getInstance().slotValues[buff.slot][0] = buff.id;
									Camera.getInstance().slotValues[buff.slot][1] = buff.remaining;
									Camera.getInstance().slotValues[buff.slot][2] = buff.duration;
								}
								buff.posX = in.readShort();
								buff.posY = in.readShort();
								buff.tier = in.readByte();
								buff.stackA = in.readByte();
								buff.stackB = in.readByte();
								buff.active = in.readByte() == 1;
								break;
							}
						}
					}
				} else if (Camera.getInstance().debuffs != null) {
					for (int i = 0; i < Camera.getInstance().debuffs.size(); i++) {
						BuffRecord debuff = (BuffRecord) Camera.getInstance().debuffs
								.elementAt(i);
						if (debuff.key.equals(eventName)) {
							debuff.id = in.readInt();
							debuff.kind = in.readByte();
							debuff.source = in.readByte();
							debuff.owner = in.readUTF();
							if (in.readByte() == 1) {
								debuff.extra = in.readUTF();
							} else {
								debuff.extra = "";
							}
							debuff.power = in.readShort();
							debuff.expire = in.readInt();
							debuff.flags = in.readByte();
							PlayerCharacter.instance.level = in.readShort();
							break;
						}
					}
				}
				MenuScreen.getInstance().redraw();
				break;

			case 3586:
				short effectCount = in.readShort();
				if (effectCount != 0) {
					Camera.getInstance().buffs = new Vector(1, 1);
					for (short i = 0; i < effectCount; i++) {
						ItemIO.getInstance().readBuff(in);
					}
					MenuScreen.getInstance().redraw();
				}
				effectCount = in.readShort();
				if (effectCount != 0) {
					Camera.getInstance().debuffs = new Vector(1, 1);
					for (short i = 0; i < effectCount; i++) {
						ItemIO.getInstance().readDebuff(in);
					}
					MenuScreen.getInstance().redraw();
				} else {
					Camera.getInstance().debuffs = null;
				}
				GameController.getInstance().reset();
				Camera.getInstance().queue = new Vector();
				effectCount = in.readByte();
				if (effectCount != 0) {
					for (short i = 0; i < effectCount; i++) {
						ItemIO.getInstance().readEffect(in);
					}
				}
				break;

			case 3587:
				if (in.readByte() == 1) {
					if (Camera.getInstance().buffs == null) {
						Camera.getInstance().buffs = new Vector(1, 1);
					}
					ItemIO.getInstance().readBuff(in);
				} else {
					if (Camera.getInstance().debuffs == null) {
						Camera.getInstance().debuffs = new Vector(1, 1);
					}
					ItemIO.getInstance().readDebuff(in);
				}
				MenuScreen.getInstance().redraw();
				break;

			case 3590:
				int recordId = in.readInt();
				if (in.readByte() == 1) {
					int slotId = in.readInt();
					String slotKey = in.readUTF();
					byte buffer1 = in.readByte();
					short buffer2 = in.readShort();
					String buffer3 = in.readUTF();
					int duration = in.readInt();
					if (Camera.getInstance().slots != null) {
						for (short i = 0; i < Camera.getInstance().slots
								.size(); i++) {
							BuffRecord slot = (BuffRecord) Camera.getInstance().slots
									.elementAt(i);
							if (slot.id == recordId) {
								slot.id = slotId;
								slot.icon = buffer2;
								slot.key = slotKey;
								slot.owner = buffer3;
								slot.kind = buffer1;
								slot.remaining = duration;
								break;
							}
						}
					}
				} else if (Camera.getInstance().slots != null) {
					for (short i = 0; i < Camera.getInstance().slots.size(); i++) {
						if (((BuffRecord) Camera.getInstance().slots
								.elementAt(i)).id == recordId) {
							Camera.getInstance().slots.removeElementAt(i);
							if (Camera.getInstance().slots.isEmpty()) {
								Camera.getInstance().slots = null;
								break;
							}
							MenuScreen.getInstance().setPage(
									Camera.getInstance().slots.size(),
									MenuScreen.getInstance().getSelected(),
									(short) MenuScreen.getInstance().scrollOffset);
							break;
						}
					}
				}
				if (Config.getInstance().screen != null) {
					MenuScreen.getInstance().updateList();
				}
				break;

			case 3592:
				short updateCount = in.readShort();
				Object entry = null;
				for (int i = 0; i < updateCount; i++) {
					int buffId2 = in.readInt();
					short slotA = in.readShort();
					for (int j = 0; j < Camera.getInstance().buffs.size(); j++) {
						BuffRecord b = (BuffRecord) Camera.getInstance().buffs
								.elementAt(j);
						if (b != null && buffId2 == b.id) {
							b.slotA = slotA;
							break;
						}
					}
				}
				break;

			case 3601:
				String title = in.readUTF();
				byte titleColor = in.readByte();
				byte nameColor = in.readByte();
				int titleX = in.readInt();
				int titleY = in.readInt();
				short titleDuration = in.readShort();
				if (PlayerCharacter.instance.state == 5) {
					Camera.titleStartTime = System.currentTimeMillis();
					Camera.titleTime = titleDuration * 1000;
					Camera.titleTimeLeft = Camera.titleTime;
					Camera.previousTitle = new StringBuffer()
							.append(GameController.getInstance().activeTitle)
							.append(GameController.getInstance().suffix)
							.toString();
					GameController.getInstance().activeTitle = title;
					GameController.getInstance().typeId = titleColor;
					GameController.getInstance().subtype = nameColor;
					GameController.getInstance().posX = titleX;
					GameController.getInstance().posY = titleY;
					Camera.getInstance().titleShown = true;
					GameController.getInstance().enterState((byte) 6);
				}
				break;

			case 3858:
				Camera.noticeType = in.readByte();
				if (Camera.noticeType != 0) {
					if (Camera.noticeType == 1) {
						Camera.noticeTitle = in.readUTF();
						Camera.noticeText = in.readUTF();
						Camera.noticeInfo = in.readUTF();
						Camera.noticeExtra = in.readUTF();
						Camera.noticeFlag = in.readByte();
					} else if (Camera.noticeType == 2) {
						Camera.noticeMessage = in.readUTF();
						Camera.noticeLevel = in.readByte();
						Camera.noticeExtra = in.readUTF();
					}
				}
				Camera.noticeReceived = true;
				Camera.getInstance();
				if (Camera.loginReady && Camera.noticeReceived) {
					SessionFlow.getInstance().advance();
					Camera.getInstance();
					Camera.loginReady = false;
					Camera.noticeReceived = false;
				}
				break;

			case 7446:
				Item freshItem = new Item();
				freshItem.id = in.readShort();
				freshItem.name = in.readUTF();
				freshItem.typeIdx = in.readByte();
				freshItem.typeName = GameConfig.typeNames[freshItem.typeIdx];
				freshItem.rarityLevel = (short) in.readByte();
				freshItem.slot = in.readShort();
				freshItem.desc = in.readUTF();
				freshItem.stackType = in.readByte();
				freshItem.value = freshItem.key = in.readInt();
				freshItem.flags = in.readShort();
				if (Config.getInstance().screen != null) {
					ScreenManager.getInstance().changeScreen(
							(int) MenuScreen.getInstance().pendingScreen);
				}
				ItemIO.getInstance().store(freshItem);
				break;

			case 7456:
				boolean shouldRefresh = true;
				Item selectedEntry = (Item) Camera.getInstance().itemById
						.get(new Integer(
								Camera.getInstance().selectedItemId));
				if (in.readByte() == 1) {
					Camera.getInstance().items.remove(new Integer(
							Camera.getInstance().selector.getSelectedRow()));
					GameController.getInstance().refresh();
					if (GameController.getInstance().hasFlag(10)) {
						MenuScreen.getInstance().openPage(
								Camera.getInstance().pageId,
								MenuScreen.getInstance().pageArg);
					}
				}
				in.readInt();
				in.readByte();
				in.readShort();
				in.readShort();
				selectedEntry.extraText = in.readUTF();
				byte segmentCount = in.readByte();
				selectedEntry.extraCount = segmentCount;
				if (segmentCount > 0) {
					selectedEntry.extraBytes = new byte[segmentCount];
					for (int j = 0; j < segmentCount; j++) {
						selectedEntry.extraBytes[j] = in.readByte();
					}
				}
				if (shouldRefresh && Camera.getInstance().needsRefresh) {
					if (MenuScreen.getInstance().currentId() == 11) {
						MenuScreen.getInstance().panel.redraw();
					}
					Camera.getInstance().needsRefresh = false;
				}
				break;

			case 7449:
				Camera.getInstance().statA = in.readByte();
				Camera.getInstance().statB = in.readByte();
				Camera.getInstance().statC = in.readByte();
				Camera.getInstance().statD = in.readByte();
				if (GameController.getInstance().hasFlag(10)) {
					Camera.getInstance().stat = Camera.getInstance().statA;
					if (Config.getInstance().screen != null
							&& Camera.getInstance().items == null
							&& Camera.getInstance().stat >= 40) {
						MenuScreen.getInstance().resetPage(1, 100, 2);
					}
				} else if (GameController.getInstance().hasFlag(36)) {
					Camera.getInstance().stat = Camera.getInstance().statB;
					if (Config.getInstance().screen != null
							&& Camera.getInstance().items == null
							&& Camera.getInstance().stat >= 40) {
						MenuScreen.getInstance().resetPage(1, 100, 2);
					}
				} else if (GameController.getInstance().hasFlag(37)) {
					Camera.getInstance().stat = Camera.getInstance().statC;
					if (Config.getInstance().screen != null
							&& Camera.getInstance().items == null
							&& Camera.getInstance().stat >= 40) {
						MenuScreen.getInstance().resetPage(1, 100, 2);
					}
				} else if (GameController.getInstance().hasFlag(39)) {
					Camera.getInstance().stat = Camera.getInstance().statD;
					if (Config.getInstance().screen != null
							&& Camera.getInstance().items == null
							&& Camera.getInstance().stat >= 40) {
						MenuScreen.getInstance().resetPage(1, 100, 2);
					}
				}
				break;

			case 7462:
				Item item7x = new Item();
				item7x.name = in.readUTF();
				byte hasDetails = in.readByte();
				if (hasDetails == 1) {
					ItemIO.getInstance().readInfo(in, item7x);
					item7x.grade = in.readByte();
					item7x.quality = (short) in.readByte();
					item7x.weight = in.readShort();
					item7x.value = in.readInt();
					Camera.getInstance().inPurchase = true;
					GameController.getInstance().addItem(item7x);
					Camera.getInstance().inPurchase = false;
					new ChatDialog(item7x.name, item7x.typeName, (byte) 42);
					ChatDialog.getInstance().show();
				} else {
					item7x.typeIdx = in.readByte();
					item7x.desc = in.readUTF();
					item7x.value = in.readInt();
					StringBuffer text = new StringBuffer();
					text.append(item7x.desc).append("\n")
							.append(this.strings.lookup(23))
							.append(item7x.value);
					new ChatDialog(item7x.name, item7x.typeName, (byte) 42);
					ChatDialog.getInstance().showText(text.toString());
				}
				break;

			case 7475:
				int result = in.readByte();
				if (result == 1) {
					String itemName = ((Item) Camera.getInstance().items
							.get(new Integer(Camera.getInstance().selector
									.getSelectedRow()))).name;
					byte selectedRow = MenuScreen.getInstance().panel
							.getSelectedRow();
					int price = Camera.getInstance().counts[selectedRow];
					ScreenManager.getInstance().show((byte) 7);
					DialogManager.getInstance().show(
							(byte) 101,
							new StringBuffer().append(this.strings.lookup(8))
									.append(itemName)
									.append(this.strings.lookup(9)).append(price)
									.append(this.strings.lookup(10))
									.toString(), (byte) 2);
				}
				break;

			case 7476:
				byte kind = in.readByte();
				String dialogText = in.readUTF();
				ScreenManager.getInstance().show((byte) 7);
				if (kind == 0) {
					DialogManager.getInstance().show((byte) 113, dialogText,
							(byte) 2);
				} else {
					DialogManager.getInstance().show((byte) 112, dialogText,
							(byte) 2);
				}
				break;

			case 7577:
				Camera.getInstance();
				Camera.loadingFlag = false;
				byte idTotal = in.readByte();
				Camera.getInstance().idCount = idTotal;
				Camera.getInstance().ids = new int[idTotal];
				for (int i = 0; i < idTotal; i++) {
					Camera.getInstance().ids[i] = in.readInt();
				}
				byte countTotal = in.readByte();
				Camera.getInstance().countCount = countTotal;
				Camera.getInstance().counts = new int[countTotal];
				for (int i = 0; i < countTotal; i++) {
					Camera.getInstance().counts[i] = in.readInt();
				}
				byte valueTotal = in.readByte();
				Camera.getInstance().valueCount = valueTotal;
				Camera.getInstance().values = new int[valueTotal];
				for (int i = 0; i < valueTotal; i++) {
					Camera.getInstance().values[i] = in.readInt();
				}
				Camera.getInstance();
				Camera.loadingFlag = true;
				Camera.getInstance().hint = in.readUTF();
				break;

			case 7682:
				String prefix = in.readUTF();
				String message = in.readUTF();
				int insertIndex = in.readInt();
				byte count = in.readByte();
				if (count == 1) {
					Config.getInstance().showMessage(
							new StringBuffer().append(prefix)
									.append(message).toString(),
							insertIndex);
				} else {
					Config.getInstance().showMessage(
									new StringBuffer().append(prefix)
											.append(message).append("*")
											.append(count).toString(),
									insertIndex);
				}
				break;

			case 10499:
				short totalBuildings = in.readShort();
				short totalOverlays = in.readShort();
				short totalDecors = in.readShort();
				GameConfig.overlayTotal = totalOverlays;
				GameConfig.decorTotal = totalDecors;
				GameConfig.buildingTotal = totalBuildings;
				ScreenManager.getInstance().show((byte) 7);
				DialogManager.getInstance().show((byte) -20,
						this.strings.lookup(25), (byte) 2);
				break;

			case 10765:
				byte createCount = in.readByte();
				if (createCount > 0) {
					short tileSheetIdx = ScreenManager.getInstance().reserve((short) createCount);
					for (byte i = 0; i < createCount; i++) {
						short[] sheetData = new short[6];
						sheetData[0] = in.readShort();
						sheetData[1] = in.readShort();
						sheetData[2] = 0;
						sheetData[3] = (short) in.readByte();
						sheetData[4] = in.readShort();
						sheetData[5] = (short) in.readByte();
						SpriteFactory.getInstance().addSheet(sheetData);
					}
					byte placedCount = in.readByte();
					for (byte k = 0; k < placedCount; k++) {
						Building building = new Building();
						int buildingId = in.readInt();
						byte row = in.readByte();
						byte col = in.readByte();
						building.place(buildingId, row, col);
						building.id = buildingId;
						building.name = in.readUTF();
						building.setGrid((short) building.id, (short) buildingId, (short) buildingId, false);
						building.active = true;
						building.flagged = false;
						building.label = GameConfig.defaultLabel;
						GameMap.getInstance().blockedTiles[tileSheetIdx + k][0] = col;
						GameMap.getInstance().blockedTiles[tileSheetIdx + k][1] = row;
						GameController.getInstance().addBuilding(building);
					}
				}

				byte buildingCount = in.readByte();
				if (buildingCount > 0) {
					if (Camera.getInstance().decorations == null) {
						Camera.getInstance().decorations = new Hashtable();
						GameMap.getInstance().occupancy = new byte[GameMap.getInstance().rows][GameMap.getInstance().cols];
					}
					for (byte i = 0; i < buildingCount; i++) {
						Decoration decoration = new Decoration();
						decoration.id = in.readInt();
						decoration.layer = 2;
						byte row = in.readByte();
						byte col = in.readByte();
						decoration.label = in.readUTF();
						decoration.setCell(row, col);
						decoration.setStatus((short) 1);
						GameController.getInstance().addDecoration(decoration);
					}
				}

				for (byte layer = 0; layer < 2; layer++) {
					byte overlayCount = in.readByte();
					if (overlayCount > 0) {
						for (byte i = 0; i < overlayCount; i++) {
							short[] overlayData = new short[6];
							short baseId = in.readShort();
							short extraId = in.readShort();
							short baseCopy = baseId;
							byte firstFlag = in.readByte();
							short overlayValue = in.readShort();
							byte secondFlag = in.readByte();
							overlayData[0] = baseCopy;
							overlayData[1] = baseId;
							overlayData[2] = extraId;
							overlayData[3] = (short) firstFlag;
							overlayData[4] = overlayValue;
							overlayData[5] = (short) secondFlag;
							SpriteFactory.getInstance().addOverlay(overlayData);
						}
						byte tileCount = in.readByte();
						for (byte j = 0; j < tileCount; j++) {
							if (layer == 0) {
								ItemIO.getInstance().readTile(in, true);
							} else {
								ItemIO.getInstance().readTile(in, false);
							}
						}
					}
				}
				break;

			case 10769:
				byte imageCount = in.readByte();
				GameMap.getInstance().buildingIds = new short[imageCount];
				GameMap.getInstance().buildingImages = new Image[imageCount];
				GameMap.getInstance().buildingIds = new short[imageCount];
				GameMap.getInstance().buildingSizes = new short[imageCount][2];
				short maxHeight = 0;
				GameMap.getInstance().tileSheet = SpriteFactory.loadImage(
						new StringBuffer().append(GameMap.getInstance().screenHeight)
								.append("").toString(), "building");
				GameMap.getInstance().cursorY = (short) GameMap.getInstance().tileSheet.getWidth();
				GameMap.getInstance().cursorX = (short) GameMap.getInstance().tileSheet.getHeight();
				for (byte i = 0; i < imageCount; i++) {
					GameMap.getInstance().buildingIds[i] = in.readShort();
					GameMap.getInstance().buildingImages[i] = GameMap.getInstance().tileSheet;
					if (GameMap.getInstance().buildingImages[i] != null) {
						GameMap.getInstance().buildingSizes[i][0] = GameMap.getInstance().cursorY;
						GameMap.getInstance().buildingSizes[i][1] = GameMap.getInstance().cursorX;
						if (GameMap.getInstance().buildingSizes[i][1] > maxHeight) {
							maxHeight = GameMap.getInstance().buildingSizes[i][1];
						}
					}
				}
				GameMap.getInstance().editMode = (byte) (maxHeight / 16 + 1);
				short buildingEnemyCount = in.readShort();
				short[] enemyData = new short[buildingEnemyCount * 3];
				for (int idx = 0; idx < enemyData.length; idx++) {
					enemyData[idx] = in.readShort();
				}
				GameMap.getInstance().buildEnemyIndex(enemyData, imageCount, GameMap.getInstance().buildingIds);
				short buildTileCount = in.readShort();
				byte[] tileData = new byte[buildTileCount];
				in.readFully(tileData);
				GameMap.getInstance().buildTileTypes(tileData);
				break;

			case 10770:
				short buildingId = in.readShort();
				short layerToClear = in.readShort();
				if (buildingId == GameMap.getInstance().marker) {
					GameMap.getInstance().clearLabelFlags(layerToClear);
				}
				break;

			case 10771:
				in.readUTF();
				if (DialogManager.getInstance() != null && DialogManager.getInstance().currentType == 10) {
					ScreenManager.getInstance().changeScreen(7);
				}
				if (Config.getInstance().popup != null) {
					ScreenManager.getInstance().changeScreen(6);
				}
				break;

			case 11283:
				int renameActorId = in.readInt();
				int index = -1;
				String newName = "";
				byte hasName = in.readByte();
				if (hasName == 1) {
					newName = in.readUTF();
				}
				Config.getInstance().showNotice(this.strings.lookup(19));
				if (Camera.getInstance().actors != null) {
					MapActor namedActor = (MapActor) Camera.getInstance().actors.get(new Integer(renameActorId));
					if (namedActor != null) {
						if (hasName == 1) {
							namedActor.setName(newName);
						} else {
							namedActor.interact();
							ScreenManager.getInstance().changeScreen(3);
						}
					}
				}
				break;

			case 11557:
				int petId = in.readInt();
				byte mood = in.readByte();
				byte happiness = in.readByte();
				Pet pet = (Pet) Camera.getInstance().pets.get(new Integer(petId));
				if (pet != null) {
					pet.mood = mood;
					pet.happiness = happiness;
					pet.setAnimation((byte) 3, (byte) 5);
				}
				break;

			case 15105:
				in.readLong();
				in.readLong();
				long serverTimeValue = in.readLong();
				Camera.getInstance().serverTime = (int) serverTimeValue;
				break;

			case 15106:
				int rate = in.readInt();
				GameConfig.tickRate = rate;
				break;

			case 15109:
				if (in.readByte() == 1) {
					Camera.counter = 0;
					in.readShort();
					byte nameCount = in.readByte();
					Camera.nameList = new Vector(1, 1);
					for (int i = 0; i < nameCount; i++) {
						String[] nameEntry = new String[2];
						nameEntry[1] = new StringBuffer().append("").append((int) in.readByte()).toString();
						nameEntry[0] = new StringBuffer().append("").append(in.readUTF()).toString();
						Camera.nameList.addElement(nameEntry);
					}
					byte keyCount = in.readByte();
					Camera.passText = in.readUTF();
					if (keyCount > 0) {
						Hashtable loadedDictionary = new Hashtable(keyCount);
						Camera.keys = new String[keyCount];
						Camera.keySizes = new byte[keyCount];
						for (int k = 0; k < keyCount; k++) {
							String keyName = in.readUTF();
							Camera.keys[k] = keyName;
							short entryCount = in.readShort();
							Camera.getInstance().stat = (byte) ((entryCount / 8 + 1) * 8);
							Camera.keySizes[k] = (byte) Camera.getInstance().stat;
							Hashtable previous = null;
							Hashtable entries = new Hashtable(entryCount);
							if (entryCount > 0) {
								for (short n = 0; n < entryCount; n++) {
									Item dictItem = new Item();
									dictItem.key = k;
									dictItem.id = in.readInt();
									dictItem.name = in.readUTF();
									dictItem.typeIdx = in.readByte();
									dictItem.typeName = GameConfig.typeNames[dictItem.typeIdx];
									dictItem.slot = in.readShort();
									dictItem.desc = in.readUTF();
									dictItem.amount = in.readInt();
									dictItem.flags = in.readShort();
									dictItem.subLevel = in.readByte();
									dictItem.rarityLevel = in.readShort();
									entries.put(new Integer(n), dictItem);
								}
							}
							loadedDictionary.put(new Integer(k), entries);
						}
						Camera.getInstance().dictionary = loadedDictionary;
					} else {
						Config.getInstance().showNotice(
								this.strings.lookup(20));
					}
				} else if (Camera.keys != null) {
					int keyTotal = Camera.keys.length;
					Camera.getInstance().dictionary = new Hashtable(keyTotal);
					Hashtable previousTable = null;
					for (int idx = 0; idx < keyTotal; idx++) {
						String cacheKey = Camera.keys[idx];
						Hashtable table = FileCache.load(cacheKey);
						Camera.getInstance().dictionary.put(new Integer(idx), table);
						FileCache.evict(cacheKey);
					}
				}
				if (GameController.getInstance().isActive(-16)
						|| Camera.getInstance().waitingKey) {
					ItemIO.getInstance().clearItems();
					ScreenManager.getInstance().show((byte) 3);
					MenuScreen.getInstance().showMessage((byte) -11,
							Texts.messages[0]);
					ScreenManager.getInstance().changeScreen(4);
					MenuScreen.getInstance().showItems((Hashtable) Camera
									.getInstance().dictionary.get(new Integer(0)),
							Camera.getInstance().selector.getSelectedRow());
					MenuScreen.getInstance().resetPage(1, 100, 2);
					Camera.getInstance().waitingKey = false;
				} else if (InputState.getInstance().lastKey == -30
						|| InputState.getInstance().lastKey == -17) {
					GameController.getInstance().openPanel((byte) -15,
							this.faceDictFile.lookup(128));
				}
				break;

			case 15110:
				String verifyTitle = in.readUTF();
				int priceValue = in.readInt();
				int orderValue = in.readInt();
				byte typeValue = in.readByte();
				short codeValue = in.readShort();
				String groupCode = ((String[]) Camera.getInstance().groups
						.elementAt(MenuScreen.getInstance().getSelected()))[1];
				Camera.getInstance().selection = new String[] {verifyTitle,
						new StringBuffer().append("").append(priceValue).toString(),
						new StringBuffer().append("").append(orderValue).toString(),
						new StringBuffer().append("").append((int) typeValue)
								.toString(),
						new StringBuffer().append("").append((int) codeValue)
								.toString(),
						new StringBuffer().append("").append(groupCode).toString()};
				if (GameController.getInstance().hasFlag(-16)) {
					if (!groupCode.equals("9999")) {
						MenuScreen.getInstance().showMessage((byte) -18,
								this.strings.lookup(21));
					} else {
						String urlPrefix = null;
						for (int i = 0; i < Camera.getInstance().pageList.size(); i++) {
							if (((String[]) Camera.getInstance().pageList
									.elementAt(i))[1].equals(groupCode)) {
								urlPrefix = ((String[]) Camera.getInstance().pageList
										.elementAt(i))[5];
							}
						}
						if (urlPrefix == null || !Config.getInstance().canVerify()) {
							Config.getInstance().setLoading(true);
						} else {
							String timeText = new StringBuffer()
									.append("")
									.append(System.currentTimeMillis())
									.toString();
							Camera.verifyCode = new StringBuffer()
									.append(timeText.substring(0, 10))
									.append(orderValue).toString();
							StringBuffer urlBuffer = new StringBuffer();
							urlBuffer.append(urlPrefix);
							urlBuffer.append(Camera.verifyCode);
							urlBuffer.append(".png");
							Resources.download(urlBuffer.toString());
							Config.getInstance().showMessage("正在获取验证", 30);
						}
					}
				}
				break;

			case 15112:
				int firstCount = in.readByte();
				if (firstCount != 0) {
					Camera.getInstance().listA = new Vector(2, 2);
					for (int i = 0; i < firstCount; i++) {
						String[] fields = new String[12];
						byte col2 = in.readByte();
						String col3 = in.readUTF();
						String col5 = in.readUTF();
						String col6 = in.readUTF();
						String col7 = in.readUTF();
						String col8 = in.readUTF();
						String col9 = in.readUTF();
						int col10 = in.readInt();
						String col11 = in.readUTF();
						fields[2] = new StringBuffer().append("").append((int) col2)
								.toString();
						fields[3] = col3;
						fields[5] = col5;
						fields[6] = col6;
						fields[7] = col7;
						fields[8] = col8;
						fields[9] = col9;
						fields[10] = new StringBuffer().append("").append(col10)
								.toString();
						fields[11] = col11;
						Camera.getInstance().listA.addElement(fields);
					}
					byte secondCount = in.readByte();
					if (secondCount != 0) {
						Camera.getInstance().pageList = new Vector(1, 1);
						for (int i = 0; i < secondCount; i++) {
							String[] fields = new String[12];
							byte col0 = in.readByte();
							String col1 = in.readUTF();
							byte col2 = in.readByte();
							String col3 = in.readUTF();
							int col4 = in.readInt();
							String col5 = in.readUTF();
							fields[0] = new StringBuffer().append("").append((int) col0)
									.toString();
							fields[1] = col1;
							fields[2] = new StringBuffer().append("").append((int) col2)
									.toString();
							fields[3] = col3;
							fields[4] = new StringBuffer().append("").append(col4)
									.toString();
							fields[5] = col5;
							Camera.getInstance().pageList.addElement(fields);
						}
					}
				}
				if (GameController.getInstance().isActive(-16)
						|| GameController.getInstance().isActive(-30)) {
					ItemIO.getInstance().clearItems();
					InputState.getInstance().handleKey((byte) -18);
				}
				break;

			case 15124:
				String sceneText = in.readUTF();
				Camera.getInstance().sceneName = sceneText;
				if (sceneText != null) {
					GameController.getInstance().openPanel((byte) -26,
							this.strings.lookup(22));
				}
				break;

			case 23826:
				String firstText = in.readUTF();
				String secondText = in.readUTF();
				if (!GameController.getInstance().paused) {
					ItemIO.getInstance().saveLogin(firstText, secondText);
				} else {
					Camera.getInstance().pendingA = firstText;
					Camera.getInstance().pendingB = secondText;
				}
				if (!Camera.getInstance().flagReady) {
					Camera.getInstance().flagReady = true;
				}
				break;

			case 23827:
				byte targetType = in.readByte();
				int moverId = in.readInt();
				Role mover = null;
				int startX = in.readInt();
				if (targetType == 2 && Camera.getInstance().actors != null) {
					GameController.getInstance().moveActor((MapActor) Camera
									.getInstance().actors.get(new Integer(moverId)),
							startX, -1);
					mover = (Role) Camera.getInstance().actors
							.get(new Integer(moverId));
				} else if (targetType == 3 && Camera.getInstance().pets != null) {
					mover = (Role) Camera.getInstance().pets
							.get(new Integer(moverId));
				}
				if (mover != null) {
					mover.lastX = startX;
					mover.lastY = in.readInt();
					mover.moveX = in.readInt();
					if (targetType == 2 && Camera.getInstance().actors != null) {
						GameController.getInstance().moveActorTo((MapActor) Camera
										.getInstance().actors
										.get(new Integer(moverId)), mover.moveX, -1);
						mover = (Role) Camera.getInstance().actors
								.get(new Integer(moverId));
					}
					mover.moveY = in.readInt();
				}
				break;

			case 23828:
				String actionText = in.readUTF();
				GameController.getInstance().trigger((byte) 5, actionText);
				break;

			case 23829:
				int mapXValue = in.readInt();
				int mapYValue = in.readInt();
				String mapNameValue = in.readUTF();
				Camera.getInstance().mapX = mapXValue;
				Camera.getInstance().mapY = mapYValue;
				Camera.getInstance().mapName = mapNameValue;
				GameController.getInstance().enterState((byte) -21);
				break;

			case 24834:
				byte actionType = in.readByte();
				if (actionType == 1) {
					int npcId = in.readInt();
					String textBuffer = in.readUTF();
					Camera.getInstance().selectedNpc = npcId;
					if (GameController.getInstance().tryAcquire((byte) 13,
							(byte) 2)) {
						DialogManager.getInstance().show((byte) 13,
								new StringBuffer().append(textBuffer)
										.append(GameConfig.npcSuffix).toString(),
								(byte) 2);
					}
				} else if (actionType == 2) {
					int actionId = in.readInt();
					byte firstArg = in.readByte();
					byte secondArg = in.readByte();
					short thirdArg = in.readShort();
					GameController.getInstance().applyAction(actionId, firstArg,
							secondArg, thirdArg);
				} else if (actionType == 3) {
					in.readByte();
					GameController.getInstance().setVisible(true);
				}
				break;

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return packetId;
	}
}
