/*
 * Decodes one binary server message and applies it to the client's shared state. A DataInputStream
 * over the byte array first gives a two-byte message id, then the switch reads that id's fields in
 * a fixed order. The values go into singletons such as GameState, GameHud, MenuScreen, GameMap,
 * ScreenManager and DialogManager, and into static fields on Fonts and GameState. The stream has
 * no per-field framing, so each case must read exactly the sender's layout: one read out of order
 * shifts every later field. Each call builds a fresh stream, so bytes a case leaves unread are
 * dropped. An id with no case leaves all state as it was.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class PacketHandler {
	/**
	 * Shared string table; lookup(n) supplies the fixed text that several cases put before or
	 * around server text in dialogs and notices.
	 */
	private BinDict strings = Resources.strings;
	/**
	 * Loaded once per handler instance and read only by the 15109 case, through lookup(128).
	 */
	private BinDict faceDictFile = new BinDict("TempFaceDictTwo.bin");

	public PacketHandler() {
	}

	/**
	 * Returns the id read from the first two bytes, whether or not its payload decoded. It returns
	 * -1 only when the id itself could not be read, for example when data has fewer than two
	 * bytes.
	 */
	public short parsePacket(byte[] data) {
		short packetId = -1;
		try {
			DataInputStream in = new DataInputStream(
					new ByteArrayInputStream(data));
			// readShort is big-endian: bytes 0x03 0xF3 give 1011.
			packetId = in.readShort();
			switch (packetId) {
			case 755: {
				String updateText = in.readUTF();
				String serverVersion = in.readUTF();
				// Stored before the version comparison, so the URL is set in both branches.
				Fonts.updateUrl = in.readUTF();
				// Compares the versions as strings, character by character, not as numbers.
				// Example: local "1.2" against server "1.10" differs at the third character, where
				// '2' > '1', so the result is positive and this branch runs.
				if (Fonts.version.compareTo(serverVersion) >= 0) {
					String notice = new StringBuffer().append(strings.lookup(14))
							.append(updateText).toString();
					ScreenManager.getInstance().open(ScreenManager.DIALOG);
					DialogManager.getInstance().show((byte) 120, notice,
							(byte) 2);
					break;
				}
				String notice = new StringBuffer().append(strings.lookup(15))
						.append(updateText).toString();
				ScreenManager.getInstance().open(ScreenManager.DIALOG);
				DialogManager.getInstance().show((byte) 110, notice, (byte) 2);
				break;
			}

			case 756: {
				String savedName = in.readUTF();
				String savedValue = in.readUTF();
				// Enabling comes first, so the write below is not skipped even when storage was
				// off.
				SavedData.setEnabled(true);
				SavedData.write(savedName, savedValue, SavedData.storeName);
				break;
			}

			case 1033: {
				int actorId = in.readInt();
				byte status = in.readByte();
				// One value each for HP and MP. Each sets both the current and the maximum, so the
				// actor ends at full health and mana.
				int hp = in.readInt();
				int mp = in.readInt();
				// Four fields were already read, so returning early here leaves the stream
				// consistent for this message.
				if (GameState.getInstance().actors != null) {
					MapActor actor = (MapActor) GameState.getInstance().actors
							.get(new Integer(actorId));
					if (actor != null) {
						actor.status = status;
						actor.maxHitPoints = hp;
						actor.hitPoints = hp;
						actor.maxManaPoints = mp;
						actor.manaPoints = mp;
						actor.setAnimation((byte) 3, (byte) 1);
						// Only when the updated actor shares the player's roleId does it show a
						// status line: the status prefix plus the status's name.
						if (actor.roleId == PlayerCharacter.instance.roleId) {
							GameContext.getInstance().showMessage(
									new StringBuffer()
											.append(Fonts.statusPrefix)
											.append(Role.nameOf(status))
											.toString(), 16642234);
						}
					}
				}
				break;
			}

			case 1040: {
				// All seven fields are read before the lookup, so a missing actor still consumes
				// the whole payload.
				int actorId = in.readInt();
				int newHp = in.readInt();
				int newMaxHp = in.readInt();
				int newMp = in.readInt();
				int newMaxMp = in.readInt();
				byte tileX = in.readByte();
				byte tileY = in.readByte();
				MapActor actor = (MapActor) GameState.getInstance().actors
						.get(new Integer(actorId));
				if (actor != null) {
					// Stats and revive apply only to actors in state 5. Any actor that is found
					// has its pending action cleared below, whatever its state.
					if (actor.state == 5) {
						actor.hitPoints = newHp;
						actor.maxHitPoints = newMaxHp;
						actor.manaPoints = newMp;
						actor.maxManaPoints = newMaxMp;
						actor.revive(tileX, tileY);
						// When the revived actor is the player, the camera recentres on the
						// player's tile and any active HUD title is cleared.
						if (actor.roleId == PlayerCharacter.instance.roleId) {
							GameMap.getInstance().centerOn(
									PlayerCharacter.instance.tileX,
									PlayerCharacter.instance.tileY);
							GameHud.getInstance().activeTitle = null;
						}
						// Set after the revive so the changed position gets noticed.
						actor.moved = true;
					}
					actor.pendingAction = -1;
				}
				break;
			}

			case 1041:
				// No payload. Every screen and the dialog layer close before the session flow
				// restarts, so the restart begins with no UI left open.
				ScreenManager.getInstance().closeAll();
				ScreenManager.getInstance().close(ScreenManager.DIALOG);
				SessionFlow.getInstance().restart();
				break;

			case 1042: {
				// Fixed at 26 slots, one per row. Columns: [0] id, [1] second timer value, [2]
				// cooldown, [3] trailing short, [4] entry type.
				int[][] skillData = new int[26][5];
				short[] skillIcons = new short[26];
				String[] skillNames = new String[26];
				for (byte slot = 0; slot < 26; slot++) {
					byte entryType = in.readByte();
					// Types 1 and 2 carry only an id. Type 3 adds a name, an icon and a cooldown.
					// Any other type byte reads nothing further and leaves the row at zero.
					if (entryType == 1) {
						skillData[slot][4] = 1;
						skillData[slot][0] = in.readInt();
					} else if (entryType == 2) {
						skillData[slot][4] = 2;
						skillData[slot][0] = in.readInt();
					} else if (entryType == 3) {
						skillData[slot][4] = 3;
						skillData[slot][0] = in.readInt();
						skillNames[slot] = in.readUTF();
						skillIcons[slot] = in.readShort();
						int cooldown = in.readInt();
						// The two timer fields are on the wire only when the cooldown is positive.
						// Example: cooldown 5 gives 5000 in column 2, and a second int of 3 gives
						// 3000 in column 1.
						if (cooldown > 0) {
							skillData[slot][2] = cooldown * 1000;
							skillData[slot][1] = in.readInt() * 1000;
							skillData[slot][3] = in.readShort();
						}
					}
				}
				GameHud.getInstance().loadSlots(skillData,
						skillIcons, skillNames);
				break;
			}

			case 1049: {
				// The payload (one int, three bytes) is read and discarded, so its fields are
				// ignored.
				in.readInt();
				in.readByte();
				in.readByte();
				in.readByte();
				break;
			}

			case 1056:
				// The int is discarded. The message box opens, then the menu is cleared and moved
				// to tab 2.
				in.readInt();
				GameHud.getInstance().showMessageBox((byte) 61,
						"\u6218\u6597\u6280\u80fd");
				MenuScreen.getInstance().clear();
				MenuScreen.getInstance().tab = 2;
				break;

			case 1057: {
				Hashtable loadedItems = new Hashtable();
				// The count is a signed byte: 0 or any count above 127 arrives as zero or negative
				// and loads nothing.
				byte itemCount = in.readByte();
				if (itemCount > 0) {
					for (int i = 0; i < itemCount; i++) {
						Item item = new Item();
						item.id = in.readInt();
						item.itemId = in.readShort();
						item.extraValue = in.readShort();
						item.typeCode = in.readByte();
						item.name = in.readUTF();
						item.desc = in.readUTF();
						GameHud.getInstance().cacheImage(item.itemId, "prop");
						// Keys are positions 0..n-1 in arrival order, not item ids.
						loadedItems.put(new Integer(i), item);
					}
				}
				// The bag is replaced as a whole, even with an empty table.
				GameState.getInstance().bagItems = loadedItems;
				// The item list reopens only when a screen exists, the menu shows panel 61 in mode
				// 2, and the new bag has entries.
				if (GameContext.getInstance().screen != null
						&& MenuScreen.getInstance().panelId == 61
						&& MenuScreen.getInstance().panelMode == 2
						&& !GameState.getInstance().bagItems.isEmpty()) {
					MenuScreen.getInstance().openList(Menus.itemMenu,
							(short) 0, 0);
					MenuScreen.getInstance().grid.setItems(
							GameState.getInstance().bagItems);
				}
				break;
			}

			case 1059: {
				int interval = in.readInt();
				// The two strings are read only to move past them.
				in.readUTF();
				in.readUTF();
				short intervalKind = in.readShort();
				// Both interval fields are static. The interval is scaled by 1000: 30 becomes
				// 30000.
				GameState.interval = interval * 1000;
				GameState.intervalKind = intervalKind;
				break;
			}

			case 5121:
				String serverMsg = in.readUTF();
				// The flag is set and the current connection closed before any dialog opens.
				GameState.getInstance().connected = true;
				Resources.getInstance().closeConnection(
						Resources.getInstance().connection);
				// Outside mode 1 the dialog shows fixed text from the string table. In mode 1 any
				// music stops and the dialog shows the server's own text.
				if (Fonts.mode != 1) {
					ScreenManager.getInstance().open(ScreenManager.DIALOG);
					DialogManager.getInstance().show((byte) 7,
							strings.lookup(16), (byte) 2);
				} else {
					if (MusicPlayer.getInstance() != null) {
						MusicPlayer.getInstance().stop();
					}
					ScreenManager.getInstance().open(ScreenManager.DIALOG);
					DialogManager.getInstance().show((byte) 7, serverMsg,
							(byte) 2);
				}
				break;

			case 6659:
				byte category = in.readByte();
				// The item is read whatever the category, so the stream stays aligned even when
				// the bag is not updated.
				Item updatedItem = PacketProcessor.getInstance().readEntry(in, true);
				// The bag changes only when the menu for this category is open and a bag table
				// exists.
				if (GameHud.getInstance().isMenuOpen(category)
						&& GameState.getInstance().bagItems != null) {
					PacketProcessor.getInstance().refreshPanels();
					// Remove-then-put under the item's id replaces any older copy with the same
					// id.
					GameState.getInstance().bagItems.remove(new Integer(
							updatedItem.id));
					GameHud.getInstance().cacheImage(updatedItem.itemId, "prop");
					GameState.getInstance().bagItems.put(new Integer(updatedItem.id),
							updatedItem);
				}
				break;

			case 6661:
				// No payload; the return to the menu is left to PacketProcessor.
				PacketProcessor.getInstance().returnToMenu();
				break;

			case 6662:
				byte cat = in.readByte();
				byte action = in.readByte();
				int refId = in.readInt();
				// Acts only when the current owner is the player. The last entry of messageHistory
				// must be an ItemData whose rarity equals the category byte.
				if (GameState.getInstance().ownerId == GameState.getInstance().player.id) {
					ItemData itemData = (ItemData) GameState.getInstance().messageHistory
							.elementAt(GameState.getInstance().messageHistory.size()
									- 1);
					if (itemData.rarity == cat) {
						PacketProcessor.getInstance().refreshPanels();
						// The entry's kind selects which collection loses an element. Kind 13 uses
						// bagItems, kind 17 uses slots of Slot, and any other kind uses slots of
						// Item.
						switch (itemData.kind) {
						default:
							if (GameState.getInstance().slots == null
									|| GameState.getInstance().slots.isEmpty()) {
								break;
							}
							// With action 0, refId is a position in slots. With any other action,
							// refId is matched against element ids below.
							if (action == 0) {
								GameState.getInstance().slots
										.removeElementAt(refId);
								if (MenuScreen.getInstance().hasSelection()) {
									// The menu count is reset to the shrunk size before repaging,
									// so paging uses the new length.
									MenuScreen.getInstance().count = (short) GameState
											.getInstance().slots.size();
									MenuScreen.getInstance().setPage(
											MenuScreen.getInstance().count,
											MenuScreen.getInstance()
													.getSelected(),
											(short) MenuScreen.getInstance().scrollOffset);
								}
							} else {
								int size = GameState.getInstance().slots.size();
								// Stops at the first element whose id matches; any later
								// duplicates stay.
								for (short i = 0; i < (short) size; i++) {
									if (((Item) GameState.getInstance().slots
											.elementAt(i)).id == refId) {
										GameState.getInstance().slots
												.removeElementAt(i);
										if (MenuScreen.getInstance()
												.hasSelection()) {
											MenuScreen.getInstance().count = (short) GameState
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
							// The bag changes only for action 1, and only when the bag has
							// entries. refId is used as the table key.
							if (GameState.getInstance().bagItems == null
									|| GameState.getInstance().bagItems.isEmpty()
									|| action != 1) {
								break;
							}
							GameState.getInstance().bagItems.remove(new Integer(
									refId));
							// An emptied bag becomes null and the page resets, so code that reads
							// the bag later sees null rather than an empty table.
							if (GameState.getInstance().bagItems.isEmpty()) {
								GameState.getInstance().bagItems = null;
								MenuScreen.getInstance().resetPage(1, 100,
										2);
							}
							break;

						case 17:
							// Same index-or-id rule as the default kind, but elements are cast to
							// Slot.
							if (GameState.getInstance().slots != null) {
								if (action == 0) {
									GameState.getInstance().slots
											.removeElementAt(refId);
									if (MenuScreen.getInstance()
											.hasSelection()) {
										MenuScreen.getInstance().count = (short) GameState
												.getInstance().slots.size();
										MenuScreen.getInstance().setPage(
												MenuScreen.getInstance().count,
												MenuScreen.getInstance()
														.getSelected(),
												(short) MenuScreen.getInstance().scrollOffset);
									}
								} else {
									for (short i = 0; i < GameState.getInstance().slots
											.size(); i++) {
										if (((Slot) GameState.getInstance().slots
												.elementAt(i)).id == refId) {
											GameState.getInstance().slots
													.removeElementAt(i);
											if (MenuScreen.getInstance()
													.hasSelection()) {
												// setPage takes the new count as well.
												MenuScreen.getInstance().setPage(
														GameState.getInstance().slots.size(),
														MenuScreen.getInstance().getSelected(),
														(short) MenuScreen.getInstance().scrollOffset);
											}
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
				// Type 2 looks the id up in actors, type 3 in pets. Any other type finds no
				// target.
				byte roleType = in.readByte();
				int targetId = in.readInt();
				Role target = null;
				if (roleType == 2 && GameState.getInstance().actors != null) {
					target = (Role) GameState.getInstance().actors
							.get(new Integer(targetId));
				} else if (roleType == 3 && GameState.getInstance().pets != null) {
					target = (Role) GameState.getInstance().pets
							.get(new Integer(targetId));
				}
				if (target != null) {
					// The mode byte is read only when a target exists. It is applied only to
					// actors; a pet's mode byte is read and not used.
					byte newMode = in.readByte();
					if (roleType == 2) {
						target.setMode(newMode);
					}
				}
				break;

			case 3080:
				int memberId = in.readInt();
				int memberHp = in.readInt();
				int memberMaxHp = in.readInt();
				int memberMp = in.readInt();
				int memberMaxMp = in.readInt();
				// All five ints are read first. The HUD's member HP and MP update only when the
				// actor table exists.
				if (GameState.getInstance().actors != null) {
					GameHud.getInstance().setMemberHp(memberId, memberHp, memberMaxHp);
					GameHud.getInstance().setMemberMp(memberId, memberMp, memberMaxMp);
				}
				break;

			case 3593:
				int skillId = in.readInt();
				if (GameState.getInstance().inventory != null) {
					// Matches by id. The rest of the record is read only for the matching skill.
					// With no match, the remaining bytes go unread and this message does nothing
					// more.
					for (int i = 0; i < GameState.getInstance().inventory.size(); i++) {
						BuffRecord skill = (BuffRecord) GameState.getInstance().inventory
								.elementAt(i);
						if (skill.id == skillId) {
							// Duration and remaining are scaled by 1000 and set before apply, so
							// apply sees the new timing. The slot fields are set after it.
							skill.duration = in.readInt() * 1000;
							skill.remaining = in.readInt() * 1000;
							BuffRecord.apply(skill);
							skill.slotA = in.readShort();
							skill.slotB = in.readByte();
							skill.slotC = in.readShort();
							short firstCost = in.readShort();
							byte secondCost = in.readByte();
							byte thirdCost = in.readByte();
							// The first non-zero cost wins, and valueType records which one (0, 1
							// or 2). Example: 0, 4, 2 gives value 4 and type 1. All three zero
							// leaves value and type unchanged.
							if (firstCost != 0) {
								skill.value = firstCost;
								skill.valueType = 0;
							} else if (secondCost != 0) {
								skill.value = secondCost;
								skill.valueType = 1;
							} else if (thirdCost != 0) {
								skill.value = thirdCost;
								skill.valueType = 2;
							}
							break;
						}
					}
				}
				break;

			case 3588:
				byte listType = in.readByte();
				String skillName = in.readUTF();
				// Type 1 searches the active list (inventory) by name. Any other type searches the
				// passive list (bag), whose record is shorter.
				if (listType == 1) {
					if (GameState.getInstance().inventory != null) {
						for (int i = 0; i < GameState.getInstance().inventory.size(); i++) {
							BuffRecord skill = (BuffRecord) GameState.getInstance().inventory
									.elementAt(i);
							if (skill.name.equals(skillName)) {
								skill.id = in.readInt();
								skill.kind = in.readByte();
								skill.source = in.readByte();
								skill.owner = in.readUTF();
								if (in.readByte() == 1) {
									skill.extra = in.readUTF();
								} else {
									skill.extra = "";
								}
								skill.power = in.readShort();
								skill.expire = in.readInt();
								skill.flags = in.readByte();
								// The player's level is overwritten from every matched record, in
								// either list.
								PlayerCharacter.instance.level = in.readShort();
								skill.duration = in.readInt() * 1000;
								// The remaining time is clamped to the new duration. Example:
								// remaining 8000 and a new duration of 5 (5000) gives remaining
								// 5000.
								if (skill.remaining > skill.duration) {
									skill.remaining = skill.duration;
								}
								skill.slotA = in.readShort();
								BuffRecord.apply(skill);
								skill.slotD = in.readByte();
								skill.slotB = in.readByte();
								skill.slotC = in.readShort();
								short firstCost = in.readShort();
								byte secondCost = in.readByte();
								byte thirdCost = in.readByte();
								if (firstCost != 0) {
									skill.value = firstCost;
									skill.valueType = 0;
								} else if (secondCost != 0) {
									skill.value = secondCost;
									skill.valueType = 1;
								} else if (thirdCost != 0) {
									skill.value = thirdCost;
									skill.valueType = 2;
								}
								// A skill bound to a slot (slotIndex not -1) mirrors its id,
								// remaining time and duration into that row of slotData. That
								// keeps the slot timers in step with the record.
								if (skill.slotIndex != -1) {
									GameState.getInstance().slotData[skill.slotIndex][0] = skill.id;
									GameState.getInstance().slotData[skill.slotIndex][1] = skill.remaining;
									GameState.getInstance().slotData[skill.slotIndex][2] = skill.duration;
								}
								skill.posX = in.readShort();
								skill.posY = in.readShort();
								skill.tier = in.readByte();
								skill.stackA = in.readByte();
								skill.stackB = in.readByte();
								skill.active = in.readByte() == 1;
								break;
							}
						}
					}
				} else if (GameState.getInstance().bag != null) {
					for (int i = 0; i < GameState.getInstance().bag.size(); i++) {
						BuffRecord passiveSkill = (BuffRecord) GameState.getInstance().bag
								.elementAt(i);
						if (passiveSkill.name.equals(skillName)) {
							passiveSkill.id = in.readInt();
							passiveSkill.kind = in.readByte();
							passiveSkill.source = in.readByte();
							passiveSkill.owner = in.readUTF();
							if (in.readByte() == 1) {
								passiveSkill.extra = in.readUTF();
							} else {
								passiveSkill.extra = "";
							}
							passiveSkill.power = in.readShort();
							passiveSkill.expire = in.readInt();
							passiveSkill.flags = in.readByte();
							PlayerCharacter.instance.level = in.readShort();
							break;
						}
					}
				}
				// Runs even when no name matched.
				MenuScreen.getInstance().refresh();
				break;

			case 3586:
				// Three sections in fixed order: active skills (short count), passive skills
				// (short count), items (byte count). The one variable holds each count in turn.
				short effectCount = in.readShort();
				if (effectCount != 0) {
					// The active list is always replaced with a new vector, even for zero entries;
					// the passive list becomes null when its count is zero.
					GameState.getInstance().inventory = new Vector(1, 1);
					for (short i = 0; i < effectCount; i++) {
						PacketProcessor.getInstance().readSkill(in);
					}
					MenuScreen.getInstance().refresh();
				} else {
					GameState.getInstance().inventory = new Vector(1, 1);
				}
				effectCount = in.readShort();
				if (effectCount != 0) {
					GameState.getInstance().bag = new Vector(1, 1);
					for (short i = 0; i < effectCount; i++) {
						PacketProcessor.getInstance().readPassiveSkill(in);
					}
					MenuScreen.getInstance().refresh();
				} else {
					GameState.getInstance().bag = null;
				}
				// Runs after both skill lists are rebuilt, so slot links see the new records.
				GameHud.getInstance().refreshSlotLinks();
				// The item list is cleared before its count is read, so a zero count leaves it
				// empty rather than stale.
				GameState.getInstance().items = new Vector();
				effectCount = in.readByte();
				if (effectCount != 0) {
					for (short i = 0; i < effectCount; i++) {
						PacketProcessor.getInstance().readItem(in);
					}
				}
				break;

			case 3587:
				// A 1 adds one record to the active list; anything else adds it to the passive
				// list. Each list is created on first use.
				if (in.readByte() == 1) {
					if (GameState.getInstance().inventory == null) {
						GameState.getInstance().inventory = new Vector(1, 1);
					}
					PacketProcessor.getInstance().readSkill(in);
				} else {
					if (GameState.getInstance().bag == null) {
						GameState.getInstance().bag = new Vector(1, 1);
					}
					PacketProcessor.getInstance().readPassiveSkill(in);
				}
				MenuScreen.getInstance().refresh();
				break;

			case 3590:
				int recordId = in.readInt();
				// A 1 means replace: the new fields update the slot whose id is recordId, and its
				// id changes to newId. Anything else means remove.
				if (in.readByte() == 1) {
					int newId = in.readInt();
					String newKey = in.readUTF();
					byte newKind = in.readByte();
					short newIcon = in.readShort();
					String newOwner = in.readUTF();
					// All replacement fields are read before the search, so the stream is consumed
					// even when no slot matches.
					int duration = in.readInt();
					if (GameState.getInstance().slots != null) {
						for (short i = 0; i < GameState.getInstance().slots
								.size(); i++) {
							BuffRecord slot = (BuffRecord) GameState.getInstance().slots
									.elementAt(i);
							if (slot.id == recordId) {
								slot.id = newId;
								slot.icon = newIcon;
								slot.key = newKey;
								slot.owner = newOwner;
								slot.kind = newKind;
								slot.remaining = duration;
								break;
							}
						}
					}
				} else if (GameState.getInstance().slots != null) {
					for (short i = 0; i < GameState.getInstance().slots.size(); i++) {
						if (((BuffRecord) GameState.getInstance().slots
								.elementAt(i)).id == recordId) {
							GameState.getInstance().slots.removeElementAt(i);
							// When the last slot is removed, the list becomes null and the
							// repaging below is skipped, since there is nothing to page.
							if (GameState.getInstance().slots.isEmpty()) {
								GameState.getInstance().slots = null;
								break;
							}
							MenuScreen.getInstance().setPage(
									GameState.getInstance().slots.size(),
									MenuScreen.getInstance().getSelected(),
									(short) MenuScreen.getInstance().scrollOffset);
							break;
						}
					}
				}
				// The menu refreshes only when a screen exists.
				if (GameContext.getInstance().screen != null) {
					MenuScreen.getInstance().refresh();
				}
				break;

			case 3592:
				// Each entry is an (id, slotA) pair. Entries whose id matches no active skill are
				// read and skipped. This case expects the active list to exist.
				short updateCount = in.readShort();
				for (int i = 0; i < updateCount; i++) {
					int updatedId = in.readInt();
					short slotA = in.readShort();
					for (int j = 0; j < GameState.getInstance().inventory.size(); j++) {
						BuffRecord skill = (BuffRecord) GameState.getInstance().inventory
								.elementAt(j);
						if (skill != null && updatedId == skill.id) {
							skill.slotA = slotA;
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
				// The title shows only while the player is in state 5.
				if (PlayerCharacter.instance.state == 5) {
					// Stores the start time and the duration scaled by 1000. The current title
					// plus its suffix is saved before the new title replaces it.
					GameState.titleStartTime = System.currentTimeMillis();
					GameState.titleTime = titleDuration * 1000;
					GameState.titleTimeLeft = GameState.titleTime;
					GameState.previousTitle = new StringBuffer()
							.append(GameHud.getInstance().activeTitle)
							.append(GameHud.getInstance().suffix)
							.toString();
					GameHud.getInstance().activeTitle = title;
					GameHud.getInstance().titleColor = titleColor;
					GameHud.getInstance().subtype = nameColor;
					GameHud.getInstance().posX = titleX;
					GameHud.getInstance().posY = titleY;
					GameState.getInstance().titleShown = true;
					GameHud.getInstance().handleCommand((byte) 6);
				}
				break;

			case 3858:
				// Type 0 carries no text. Type 1 has four strings and a flag; type 2 has a
				// message, a level and an extra string. Any other type reads nothing more.
				GameState.noticeType = in.readByte();
				if (GameState.noticeType != 0) {
					if (GameState.noticeType == 1) {
						GameState.noticeTitle = in.readUTF();
						GameState.noticeText = in.readUTF();
						GameState.noticeInfo = in.readUTF();
						GameState.noticeExtra = in.readUTF();
						GameState.noticeFlag = in.readByte();
					} else if (GameState.noticeType == 2) {
						GameState.noticeMessage = in.readUTF();
						GameState.noticeLevel = in.readByte();
						GameState.noticeExtra = in.readUTF();
					}
				}
				// The login flow advances only once both the login-ready flag and this notice flag
				// are set. Both are then cleared, so each pair triggers one advance. getInstance
				// is called for its side effect only; the flags are static.
				GameState.noticeReceived = true;
				GameState.getInstance();
				if (GameState.loginReady && GameState.noticeReceived) {
					SessionFlow.getInstance().advance();
					GameState.getInstance();
					GameState.loginReady = false;
					GameState.noticeReceived = false;
				}
				break;

			case 7446:
				Item freshItem = new Item();
				freshItem.id = in.readShort();
				freshItem.name = in.readUTF();
				freshItem.typeCode = in.readByte();
				// The type code indexes Fonts.typeIds. A code outside that array throws, and the
				// catch below ends the message.
				freshItem.typeId = Fonts.typeIds[freshItem.typeCode];
				freshItem.rarityLevel = (short) in.readByte();
				freshItem.itemId = in.readShort();
				freshItem.desc = in.readUTF();
				freshItem.stackType = in.readByte();
				// The same int goes into both value and key.
				freshItem.value = freshItem.key = in.readInt();
				freshItem.flags = in.readShort();
				// Any open menu layer closes before the notice is added.
				if (GameContext.getInstance().screen != null) {
					ScreenManager.getInstance().close(
							MenuScreen.getInstance().menuLayer);
				}
				PacketProcessor.getInstance().addNotice(freshItem);
				break;

			case 7456:
				// Never changes, so the refresh at the end depends only on needsRefresh.
				boolean shouldRefresh = true;
				// The entry to update is the item currently selected by id. The fields read below
				// are written into it.
				Item selectedEntry = (Item) GameState.getInstance().itemById
						.get(new Integer(
								GameState.getInstance().selectedItemId));
				// A 1 removes the bag entry keyed by the selector's current row. If menu 10 is
				// open, the current page reopens.
				if (in.readByte() == 1) {
					GameState.getInstance().bagItems.remove(new Integer(
							GameState.getInstance().selector.getSelectedRow()));
					GameHud.getInstance().markRefresh();
					if (GameHud.getInstance().isMenuOpen(10)) {
						MenuScreen.getInstance().openPage(
								GameState.getInstance().pageId,
								MenuScreen.getInstance().pageArg);
					}
				}
				// An int, a byte and two shorts are read and discarded.
				in.readInt();
				in.readByte();
				in.readShort();
				in.readShort();
				selectedEntry.extraText = in.readUTF();
				byte segmentCount = in.readByte();
				selectedEntry.extraCount = segmentCount;
				// A count of zero or below keeps the previous extraBytes array; only extraCount
				// changes.
				if (segmentCount > 0) {
					selectedEntry.extraBytes = new byte[segmentCount];
					for (int j = 0; j < segmentCount; j++) {
						selectedEntry.extraBytes[j] = in.readByte();
					}
				}
				if (shouldRefresh && GameState.getInstance().needsRefresh) {
					if (MenuScreen.getInstance().getScreenId() == 11) {
						MenuScreen.getInstance().panel.refresh();
					}
					GameState.getInstance().needsRefresh = false;
				}
				break;

			case 7449:
				// All four capacities are stored first. The open menu then decides which one
				// becomes the active capacity, checked in the order 10, 36, 37, 39; the first open
				// menu wins.
				GameState.getInstance().bagCapacity = in.readByte();
				GameState.getInstance().shopCapacity36 = in.readByte();
				GameState.getInstance().shopCapacity37 = in.readByte();
				GameState.getInstance().shopCapacity39 = in.readByte();
				if (GameHud.getInstance().isMenuOpen(10)) {
					GameState.getInstance().capacity = GameState.getInstance().bagCapacity;
					// The page resets only when a screen exists, the bag is null, and the chosen
					// capacity is at least 40.
					if (GameContext.getInstance().screen != null
							&& GameState.getInstance().bagItems == null
							&& GameState.getInstance().capacity >= 40) {
						MenuScreen.getInstance().resetPage(1, 100, 2);
					}
				} else if (GameHud.getInstance().isMenuOpen(36)) {
					GameState.getInstance().capacity = GameState.getInstance().shopCapacity36;
					if (GameContext.getInstance().screen != null
							&& GameState.getInstance().bagItems == null
							&& GameState.getInstance().capacity >= 40) {
						MenuScreen.getInstance().resetPage(1, 100, 2);
					}
				} else if (GameHud.getInstance().isMenuOpen(37)) {
					GameState.getInstance().capacity = GameState.getInstance().shopCapacity37;
					if (GameContext.getInstance().screen != null
							&& GameState.getInstance().bagItems == null
							&& GameState.getInstance().capacity >= 40) {
						MenuScreen.getInstance().resetPage(1, 100, 2);
					}
				} else if (GameHud.getInstance().isMenuOpen(39)) {
					GameState.getInstance().capacity = GameState.getInstance().shopCapacity39;
					if (GameContext.getInstance().screen != null
							&& GameState.getInstance().bagItems == null
							&& GameState.getInstance().capacity >= 40) {
						MenuScreen.getInstance().resetPage(1, 100, 2);
					}
				}
				break;

			case 7462:
				Item tooltipItem = new Item();
				tooltipItem.name = in.readUTF();
				byte hasDetails = in.readByte();
				// A 1 means a full item record follows; anything else means a short form with
				// type, description and value.
				if (hasDetails == 1) {
					PacketProcessor.getInstance().readProperties(in, tooltipItem);
					tooltipItem.grade = in.readByte();
					tooltipItem.quality = (short) in.readByte();
					tooltipItem.weight = in.readShort();
					tooltipItem.value = in.readInt();
					// inPurchase is true only while loadTask runs, and false again once it
					// returns.
					GameState.getInstance().inPurchase = true;
					GameHud.getInstance().loadTask(tooltipItem);
					GameState.getInstance().inPurchase = false;
					new ChatDialog(tooltipItem.name, tooltipItem.typeId, (byte) 42);
					ChatDialog.getInstance().show();
				} else {
					tooltipItem.typeCode = in.readByte();
					tooltipItem.typeId = Fonts.typeIds[tooltipItem.typeCode];
					tooltipItem.desc = in.readUTF();
					tooltipItem.value = in.readInt();
					// Builds the text as description, newline, label 23, then the value. Example:
					// "Sword", label "V:" and value 50 give "Sword\nV:50".
					StringBuffer text = new StringBuffer();
					text.append(tooltipItem.desc).append("\n")
							.append(this.strings.lookup(23))
							.append(tooltipItem.value);
					new ChatDialog(tooltipItem.name, tooltipItem.typeId, (byte) 42);
					ChatDialog.getInstance().showText(text.toString());
				}
				break;

			case 7475:
				// Only a result of 1 shows a message; any other result is read and ignored.
				int result = in.readByte();
				if (result == 1) {
					// The item name comes from shopItems keyed by the selector's row, but the
					// price is indexed by the panel's own selected row.
					String itemName = ((Item) GameState.getInstance().shopItems
							.get(new Integer(GameState.getInstance().selector
									.getSelectedRow()))).name;
					byte selectedRow = MenuScreen.getInstance().panel
							.getSelectedRow();
					int price = GameState.getInstance().prices[selectedRow];
					ScreenManager.getInstance().open(ScreenManager.DIALOG);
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
				ScreenManager.getInstance().open(ScreenManager.DIALOG);
				// Kind 0 opens dialog type 113; every other kind opens 112.
				if (kind == 0) {
					DialogManager.getInstance().show((byte) 113, dialogText,
							(byte) 2);
				} else {
					DialogManager.getInstance().show((byte) 112, dialogText,
							(byte) 2);
				}
				break;

			case 7577:
				GameState.getInstance();
				// pricesLoaded stays false while the three arrays are filled and becomes true once
				// the last is complete. getInstance is called only for its side effect, since the
				// flag is static.
				GameState.pricesLoaded = false;
				// Each array is preceded by its own byte count. A count above 127 is negative and
				// makes the array allocation throw.
				byte idTotal = in.readByte();
				GameState.getInstance().idCount = idTotal;
				GameState.getInstance().ids = new int[idTotal];
				for (int i = 0; i < idTotal; i++) {
					GameState.getInstance().ids[i] = in.readInt();
				}
				byte countTotal = in.readByte();
				GameState.getInstance().priceCount = countTotal;
				GameState.getInstance().prices = new int[countTotal];
				for (int i = 0; i < countTotal; i++) {
					GameState.getInstance().prices[i] = in.readInt();
				}
				byte valueTotal = in.readByte();
				GameState.getInstance().valueCount = valueTotal;
				GameState.getInstance().values = new int[valueTotal];
				for (int i = 0; i < valueTotal; i++) {
					GameState.getInstance().values[i] = in.readInt();
				}
				GameState.getInstance();
				GameState.pricesLoaded = true;
				// The hint string comes after all three arrays.
				GameState.getInstance().hint = in.readUTF();
				break;

			case 7682:
				String prefix = in.readUTF();
				String message = in.readUTF();
				int color = in.readInt();
				byte count = in.readByte();
				// A count of 1 shows prefix plus message. Any other count, including 0, adds "*"
				// and the count: "A", "B" and 3 give "AB*3".
				if (count == 1) {
					GameContext.getInstance().showMessage(
							new StringBuffer().append(prefix)
									.append(message).toString(),
							color);
				} else {
					GameContext.getInstance().showMessage(
									new StringBuffer().append(prefix)
											.append(message).append("*")
											.append(count).toString(),
									color);
				}
				break;

			case 10499:
				// On the wire the order is buildings, overlays, decorations; the fields are stored
				// in a different order.
				short totalBuildings = in.readShort();
				short totalOverlays = in.readShort();
				short totalDecors = in.readShort();
				Fonts.overlayTotal = totalOverlays;
				Fonts.decorTotal = totalDecors;
				Fonts.buildingTotal = totalBuildings;
				ScreenManager.getInstance().open(ScreenManager.DIALOG);
				DialogManager.getInstance().show((byte) -20,
						this.strings.lookup(25), (byte) 2);
				break;

			case 10765:
				byte sheetCount = in.readByte();
				// Sheets and placed buildings travel together. When sheetCount is zero or
				// negative, no placed-building count is read, and the next byte is the decoration
				// count.
				if (sheetCount > 0) {
					// Returns the first row of a reserved block in blockedTiles. Placed building k
					// writes to row firstBlockedRow + k.
					short firstBlockedRow = ScreenManager.getInstance().reserveBlockedRows((short) sheetCount);
					for (byte i = 0; i < sheetCount; i++) {
						short[] sheetData = new short[6];
						sheetData[0] = in.readShort();
						sheetData[1] = in.readShort();
						// Column 2 is not on the wire and is always zero.
						sheetData[2] = 0;
						sheetData[3] = (short) in.readByte();
						sheetData[4] = in.readShort();
						sheetData[5] = (short) in.readByte();
						ResourceLoader.getInstance().recordSheet(sheetData);
					}
					byte placedCount = in.readByte();
					for (byte k = 0; k < placedCount; k++) {
						Structure building = new Structure();
						int buildingId = in.readInt();
						byte tileX = in.readByte();
						byte tileY = in.readByte();
						building.setCell(buildingId, tileX, tileY);
						building.roleId = buildingId;
						building.name = in.readUTF();
						// roleId was set to buildingId just above, so all three sprite arguments
						// carry the building id.
						building.setSprite((short) building.roleId, (short) buildingId, (short) buildingId, false);
						building.active = true;
						building.flagged = false;
						building.label = Fonts.defaultLabel;
						// Column 0 holds the y tile and column 1 the x tile, the reverse of the
						// wire order.
						GameMap.getInstance().blockedTiles[firstBlockedRow + k][0] = tileY;
						GameMap.getInstance().blockedTiles[firstBlockedRow + k][1] = tileX;
						GameHud.getInstance().addNpc(building);
					}
				}

				byte decorationCount = in.readByte();
				if (decorationCount > 0) {
					// The first decorations allocate the table and a tile attribute grid, sized
					// rows by map height and columns by map width. Later messages reuse both.
					if (GameState.getInstance().decorations == null) {
						GameState.getInstance().decorations = new Hashtable();
						GameMap.getInstance().tileAttributes = new byte[GameMap.getInstance().mapHeight][GameMap.getInstance().mapWidth];
					}
					for (byte i = 0; i < decorationCount; i++) {
						Projectile decoration = new Projectile();
						decoration.roleId = in.readInt();
						// Every decoration goes on layer 2 with status 1 before it is handed to
						// the HUD as a trap.
						decoration.layer = 2;
						byte tileX = in.readByte();
						byte tileY = in.readByte();
						decoration.label = in.readUTF();
						decoration.setTiles(tileX, tileY);
						decoration.setStatus((short) 1);
						GameHud.getInstance().addTrap(decoration);
					}
				}

				// Two overlay layers in sequence. A layer's drop count is read only when its
				// overlay count is positive. Drops on layer 0 are read with true, those on layer 1
				// with false.
				for (byte layer = 0; layer < 2; layer++) {
					byte overlayCount = in.readByte();
					if (overlayCount > 0) {
						for (byte i = 0; i < overlayCount; i++) {
							short[] overlayData = new short[6];
							short baseId = in.readShort();
							short extraId = in.readShort();
							byte firstFlag = in.readByte();
							short overlayValue = in.readShort();
							byte secondFlag = in.readByte();
							overlayData[0] = baseId;
							// Columns 0 and 1 both hold baseId; the extra id goes in column 2.
							overlayData[1] = baseId;
							overlayData[2] = extraId;
							overlayData[3] = (short) firstFlag;
							overlayData[4] = overlayValue;
							overlayData[5] = (short) secondFlag;
							ResourceLoader.getInstance().recordOverlay(overlayData);
						}
						byte dropCount = in.readByte();
						for (byte j = 0; j < dropCount; j++) {
							if (layer == 0) {
								PacketProcessor.getInstance().readDrop(in, true);
							} else {
								PacketProcessor.getInstance().readDrop(in, false);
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
				// One sheet image is loaded from buildingSheetId and shared by every entry. Its
				// size is recorded only when loading returned an image.
				GameMap.getInstance().buildingSheet = ResourceLoader.loadImage(
						new StringBuffer().append(GameMap.getInstance().buildingSheetId)
								.append("").toString(), "building");
				if (GameMap.getInstance().buildingSheet != null) {
					GameMap.getInstance().buildingSheetWidth = (short) GameMap.getInstance().buildingSheet.getWidth();
					GameMap.getInstance().buildingSheetHeight = (short) GameMap.getInstance().buildingSheet.getHeight();
				}
				for (byte i = 0; i < imageCount; i++) {
					GameMap.getInstance().buildingIds[i] = in.readShort();
					GameMap.getInstance().buildingImages[i] = GameMap.getInstance().buildingSheet;
					if (GameMap.getInstance().buildingImages[i] != null) {
						GameMap.getInstance().buildingSizes[i][0] = GameMap.getInstance().buildingSheetWidth;
						GameMap.getInstance().buildingSizes[i][1] = GameMap.getInstance().buildingSheetHeight;
						if (GameMap.getInstance().buildingSizes[i][1] > maxHeight) {
							maxHeight = GameMap.getInstance().buildingSizes[i][1];
						}
					}
				}
				// The tallest image height becomes a count of 16-pixel rows plus one. Example:
				// height 40 gives 40/16 + 1 = 3; with no image the height stays 0, giving 1.
				GameMap.getInstance().buildingOverhangRows = (byte) (maxHeight / 16 + 1);
				short placementCount = in.readShort();
				// Placements arrive as triples of shorts, so placementCount 4 reads 12 values.
				short[] placementData = new short[placementCount * 3];
				for (int idx = 0; idx < placementData.length; idx++) {
					placementData[idx] = in.readShort();
				}
				GameMap.getInstance().setBuildings(placementData, imageCount, GameMap.getInstance().buildingIds);
				short gridSize = in.readShort();
				// A short byte count followed by that many raw grid bytes. readFully fails if
				// fewer remain.
				byte[] tileData = new byte[gridSize];
				in.readFully(tileData);
				GameMap.getInstance().setTileGrid(tileData);
				break;

			case 10770:
				short mapId = in.readShort();
				short labelGroup = in.readShort();
				// Labels switch on only when the message names the map that is currently loaded.
				if (mapId == GameMap.getInstance().mapCode) {
					GameMap.getInstance().activateLabels(labelGroup);
				}
				break;

			case 10771:
				// The string is read and discarded.
				in.readUTF();
				// Closes the dialog only when it is of type 10, and the loading screen only when
				// one is in progress.
				if (DialogManager.getInstance() != null && DialogManager.getInstance().currentType == 10) {
					ScreenManager.getInstance().close(ScreenManager.DIALOG);
				}
				if (GameContext.getInstance().currentLoading != null) {
					ScreenManager.getInstance().close(ScreenManager.LOADING);
				}
				break;

			case 11283:
				int titledActorId = in.readInt();
				String newTitle = "";
				byte hasTitle = in.readByte();
				// The title string is present only when the flag is 1. Otherwise the actor's title
				// is cleared and the menu closes.
				if (hasTitle == 1) {
					newTitle = in.readUTF();
				}
				// Shown whether or not the actor is found.
				GameContext.getInstance().showNotice(this.strings.lookup(19));
				if (GameState.getInstance().actors != null) {
					MapActor titledActor = (MapActor) GameState.getInstance().actors.get(new Integer(titledActorId));
					if (titledActor != null) {
						if (hasTitle == 1) {
							titledActor.setTitle(newTitle);
						} else {
							titledActor.clearTitle();
							ScreenManager.getInstance().close(ScreenManager.MENU);
						}
					}
				}
				break;

			case 11557:
				int petId = in.readInt();
				byte mood = in.readByte();
				byte happiness = in.readByte();
				Creature pet = (Creature) GameState.getInstance().pets.get(new Integer(petId));
				if (pet != null) {
					pet.mood = mood;
					pet.happiness = happiness;
					// The pet's mood and happiness are set first, then animation (3, 5) plays.
					// Only a pet found in the table changes.
					pet.setAnimation((byte) 3, (byte) 5);
				}
				break;

			case 15105:
				in.readLong();
				in.readLong();
				// Of the three longs, only the third is kept, cut to its low 32 bits by the int
				// cast.
				GameState.getInstance().serverTime = (int) in.readLong();
				break;

			case 15106:
				Fonts.tickRate = in.readInt();
				break;

			case 15109:
				// A 1 means a full dictionary follows on the wire. Anything else rebuilds it from
				// cached files named by the keys already stored, if there are any.
				if (in.readByte() == 1) {
					GameState.counter = 0;
					in.readShort();
					byte nameCount = in.readByte();
					GameState.nameList = new Vector(1, 1);
					for (int i = 0; i < nameCount; i++) {
						String[] nameEntry = new String[2];
						// Each name entry is stored as {name, number as text}. On the wire the
						// number byte comes before the name.
						nameEntry[1] = new StringBuffer().append("").append((int) in.readByte()).toString();
						nameEntry[0] = new StringBuffer().append("").append(in.readUTF()).toString();
						GameState.nameList.addElement(nameEntry);
					}
					byte keyCount = in.readByte();
					GameState.passText = in.readUTF();
					if (keyCount > 0) {
						Hashtable loadedDictionary = new Hashtable(keyCount);
						GameState.keys = new String[keyCount];
						GameState.keySizes = new byte[keyCount];
						for (int k = 0; k < keyCount; k++) {
							String keyName = in.readUTF();
							GameState.keys[k] = keyName;
							short entryCount = in.readShort();
							// Rounds the entry count up past the next multiple of 8: 10 gives 16,
							// 16 gives 24, 0 gives 8. The result is cast to byte, is recorded as
							// this key's size and is left in capacity.
							GameState.getInstance().capacity = (byte) ((entryCount / 8 + 1) * 8);
							GameState.keySizes[k] = (byte) GameState.getInstance().capacity;
							Hashtable previous = null;
							Hashtable entries = new Hashtable(entryCount);
							if (entryCount > 0) {
								for (short n = 0; n < entryCount; n++) {
									Item dictItem = new Item();
									// Each item records the index of its key. Entries are keyed
									// 0..n-1 in arrival order, and the dictionary itself is keyed
									// by key index.
									dictItem.key = k;
									dictItem.id = in.readInt();
									dictItem.name = in.readUTF();
									dictItem.typeCode = in.readByte();
									dictItem.typeId = Fonts.typeIds[dictItem.typeCode];
									dictItem.itemId = in.readShort();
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
						GameState.getInstance().dictionary = loadedDictionary;
					} else {
						GameContext.getInstance().showNotice(
								this.strings.lookup(20));
					}
				} else if (GameState.keys != null) {
					int keyTotal = GameState.keys.length;
					GameState.getInstance().dictionary = new Hashtable(keyTotal);
					Hashtable previousTable = null;
					for (int idx = 0; idx < keyTotal; idx++) {
						String cacheKey = GameState.keys[idx];
						// Each table is loaded from the cache under its key name, then evicted
						// once it is in the dictionary.
						Hashtable table = FileCache.load(cacheKey);
						GameState.getInstance().dictionary.put(new Integer(idx), table);
						FileCache.evict(cacheKey);
					}
				}
				// When action -16 is active or a key is awaited, the menu opens on dictionary
				// table 0, the page resets, and the wait flag clears. Otherwise, if the previous
				// input id was -30 or -17, a message box shows instead.
				if (GameHud.getInstance().isActiveAction(-16)
						|| GameState.getInstance().waitingKey) {
					PacketProcessor.getInstance().refreshPanels();
					ScreenManager.getInstance().open(ScreenManager.MENU);
					MenuScreen.getInstance().showMessage((byte) -11,
							Texts.messages[0]);
					ScreenManager.getInstance().close(ScreenManager.OVERLAY);
					MenuScreen.getInstance().showItems((Hashtable) GameState
									.getInstance().dictionary.get(new Integer(0)),
							GameState.getInstance().selector.getSelectedRow());
					MenuScreen.getInstance().resetPage(1, 100, 2);
					GameState.getInstance().waitingKey = false;
				} else if (InputState.getInstance().previousId == -30
						|| InputState.getInstance().previousId == -17) {
					GameHud.getInstance().showMessageBox((byte) -15,
							this.faceDictFile.lookup(128));
				}
				break;

			case 15110:
				String verifyTitle = in.readUTF();
				int priceValue = in.readInt();
				int orderValue = in.readInt();
				byte typeValue = in.readByte();
				short codeValue = in.readShort();
				// The group code is column 1 of the page row selected in the menu. It is also the
				// sixth element of the selection array built next.
				String groupCode = ((String[]) GameState.getInstance().pageList
						.elementAt(MenuScreen.getInstance().getSelected()))[1];
				GameState.getInstance().selection = new String[] {verifyTitle,
						new StringBuffer().append("").append(priceValue).toString(),
						new StringBuffer().append("").append(orderValue).toString(),
						new StringBuffer().append("").append((int) typeValue)
								.toString(),
						new StringBuffer().append("").append((int) codeValue)
								.toString(),
						new StringBuffer().append("").append(groupCode).toString()};
				if (GameHud.getInstance().isMenuOpen(-16)) {
					// Only group "9999" continues to verification; any other group gets a fixed
					// message.
					if (!groupCode.equals("9999")) {
						MenuScreen.getInstance().showMessage((byte) -18,
								this.strings.lookup(21));
					} else {
						String urlPrefix = null;
						// The loop does not stop at a match, so the prefix comes from the last row
						// whose group code matches.
						for (int i = 0; i < GameState.getInstance().pageList.size(); i++) {
							if (((String[]) GameState.getInstance().pageList
									.elementAt(i))[1].equals(groupCode)) {
								urlPrefix = ((String[]) GameState.getInstance().pageList
										.elementAt(i))[5];
							}
						}
						if (urlPrefix == null || !GameContext.getInstance().canVerify()) {
							GameContext.getInstance().setLoading(true);
						} else {
							String timeText = new StringBuffer()
									.append("")
									.append(System.currentTimeMillis())
									.toString();
							// The verify code is the first ten digits of the current time in
							// milliseconds, then the order value. Example: time 1234567890123 and
							// order 42 give "123456789042". The download URL is the prefix, this
							// code, then ".png".
							GameState.verifyCode = new StringBuffer()
									.append(timeText.substring(0, 10))
									.append(orderValue).toString();
							StringBuffer urlBuffer = new StringBuffer();
							urlBuffer.append(urlPrefix);
							urlBuffer.append(GameState.verifyCode);
							urlBuffer.append(".png");
							Resources.download(urlBuffer.toString());
							GameContext.getInstance().showMessage("正在获取验证", 30);
						}
					}
				}
				break;

			case 15112:
				// When firstCount is zero, neither list is replaced and no second count is read.
				int firstCount = in.readByte();
				if (firstCount != 0) {
					GameState.getInstance().listA = new Vector(2, 2);
					for (int i = 0; i < firstCount; i++) {
						// Rows of 12 columns. Only columns 2, 3 and 5 to 11 are filled; 0, 1 and 4
						// stay null.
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
						GameState.getInstance().listA.addElement(fields);
					}
					byte secondCount = in.readByte();
					if (secondCount != 0) {
						// pageList rows fill columns 0 to 5. Later code reads column 1 as the
						// group code and column 5 as the URL prefix.
						GameState.getInstance().pageList = new Vector(1, 1);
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
							GameState.getInstance().pageList.addElement(fields);
						}
					}
				}
				// Runs even when no lists were loaded.
				if (GameHud.getInstance().isActiveAction(-16)
						|| GameHud.getInstance().isActiveAction(-30)) {
					PacketProcessor.getInstance().refreshPanels();
					InputState.getInstance().select((byte) -18);
				}
				break;

			case 15124:
				String sceneText = in.readUTF();
				GameState.getInstance().sceneName = sceneText;
				// readUTF returns a string or throws, never null, so the message box shows for
				// every message that decodes.
				if (sceneText != null) {
					GameHud.getInstance().showMessageBox((byte) -26,
							this.strings.lookup(22));
				}
				break;

			case 23826:
				String account = in.readUTF();
				String password = in.readUTF();
				// Credentials apply at once unless the HUD is paused; while paused they wait in
				// GameState.
				if (!GameHud.getInstance().paused) {
					LoginHelper.setCredentials(account, password, true);
				} else {
					GameState.getInstance().pendingAccount = account;
					GameState.getInstance().pendingPassword = password;
				}
				if (!GameState.getInstance().loginHandedOver) {
					GameState.getInstance().loginHandedOver = true;
				}
				break;

			case 23827:
				byte targetType = in.readByte();
				int changedId = in.readInt();
				Role changedRole = null;
				int newHp = in.readInt();
				// Type 2 actors also update the HUD's member HP, with -1 in the third argument.
				// Type 3 looks in pets. Any other type finds no role.
				if (targetType == 2 && GameState.getInstance().actors != null) {
					GameHud.getInstance().updateMemberHp((MapActor) GameState
									.getInstance().actors.get(new Integer(changedId)),
							newHp, -1);
					changedRole = (Role) GameState.getInstance().actors
							.get(new Integer(changedId));
				} else if (targetType == 3 && GameState.getInstance().pets != null) {
					changedRole = (Role) GameState.getInstance().pets
							.get(new Integer(changedId));
				}
				if (changedRole != null) {
					changedRole.hitPoints = newHp;
					// Max HP and both MP values are read only when a role was found.
					changedRole.maxHitPoints = in.readInt();
					changedRole.manaPoints = in.readInt();
					if (targetType == 2 && GameState.getInstance().actors != null) {
						// The HUD's member MP updates before max MP is read; only max HP, HP and
						// MP are set at that point.
						GameHud.getInstance().updateMemberMp((MapActor) GameState
										.getInstance().actors
										.get(new Integer(changedId)), changedRole.manaPoints, -1);
						changedRole = (Role) GameState.getInstance().actors
								.get(new Integer(changedId));
					}
					changedRole.maxManaPoints = in.readInt();
				}
				break;

			case 23828:
				String actionText = in.readUTF();
				GameHud.getInstance().showMessage((byte) 5, actionText);
				break;

			case 23829:
				// Map position and name are stored before HUD command -21 runs.
				GameState.getInstance().mapX = in.readInt();
				GameState.getInstance().mapY = in.readInt();
				GameState.getInstance().mapName = in.readUTF();
				GameHud.getInstance().handleCommand((byte) -21);
				break;

			case 24834:
				byte actionType = in.readByte();
				// Type 1 is an NPC line, shown only if the HUD grants dialog 13. Type 2 starts a
				// timer for an actor. Type 3 skips a byte and stops the timer.
				if (actionType == 1) {
					int npcId = in.readInt();
					String talkText = in.readUTF();
					GameState.getInstance().selectedNpc = npcId;
					if (GameHud.getInstance().requestDialog((byte) 13,
							(byte) 2)) {
						DialogManager.getInstance().show((byte) 13,
								new StringBuffer().append(talkText)
										.append(Fonts.npcSuffix).toString(),
								(byte) 2);
					}
				} else if (actionType == 2) {
					int actorId = in.readInt();
					byte interval = in.readByte();
					byte remaining = in.readByte();
					short duration = in.readShort();
					GameHud.getInstance().startTimer(actorId, interval,
							remaining, duration);
				} else if (actionType == 3) {
					in.readByte();
					GameHud.getInstance().stopTimer(true);
				}
				break;

			}
		} catch (Exception e) {
			// Any failure (short data, bad index, missing entry) is caught here. State set before
			// the failure stays, and the rest of the message is dropped.
			e.printStackTrace();
		}
		// The id is returned even when decoding failed partway.
		return packetId;
	}
}
