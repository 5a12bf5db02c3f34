/*
 * Works out where battle-map models stand inside a map cell and which way they face, from the
 * cell's bounds, a facing direction, a slot index and the unit type. getControlPointUnits picks
 * the spot for one of up to three figures in a group. It reads the fighting and rangedUnit flags
 * from the GameController singleton to move figures forward or back, and it writes the result into
 * the single vector owned by the instance that ourInstance shares. getDegreesByDirection turns the
 * same direction into a rotation angle in degrees. The four hand methods return a new point offset
 * from a figure's current position, at a height chosen by unit type and terrain. Every coordinate
 * is a fixed world-unit offset from a cell edge or from the cell's midpoint.
 */
package com.garvavo.kievanrus.libgdx.model3DBattle;

import com.badlogic.gdx.math.Vector3;
import com.garvavo.kievanrus.controllers3DBattle.GameController;
import com.garvavo.kievanrus.enums.Position;
import com.garvavo.kievanrus.enums.TypeObjects;

public class ControlPointOnMap {

	/**
	 * Created on the first call to ourInstance and returned unchanged after that, so every caller
	 * that goes through ourInstance shares one position vector.
	 */
	private static ControlPointOnMap controlPointOnMap = null;
	/**
	 * Scratch vector that getControlPointUnits fills with set and then returns. It is allocated
	 * once in the constructor, so placement allocates nothing per call.
	 */
	private Vector3 position;

	/**
	 * Builds the shared instance on first use. The constructor is also public, and an instance
	 * made with new has its own position vector, separate from the shared one.
	 */
	public static ControlPointOnMap ourInstance() {
		if (ControlPointOnMap.controlPointOnMap == null) {
			ControlPointOnMap.controlPointOnMap = new ControlPointOnMap();
		}
		return ControlPointOnMap.controlPointOnMap;
	}

	public ControlPointOnMap() {
		position = new Vector3();
	}

	// The returned vector is reused between calls; copy it if it has to be kept.
	public Vector3 getControlPointUnits(Position direction, int index, Cell cell, int key,
										TypeObjects type) {
		// fighting is read once here, while rangedUnit is read again inside each branch that needs
		// it. key picks the layout: 3 gives three slots (index 2, 1 and anything else), 2 gives
		// two slots (index 1 and anything else), and any other key gives one spot per cell. index
		// is never range-checked, so an unexpected index lands in the last slot of its layout.
		boolean isFighting = GameController.ourInstance().fighting;

		// Three-figure layout. Take a cell with X..X2 = 0..400 and Z..Z2 = 0..400, facing right,
		// not fighting, and not a Rider. Index 2 is placed at (330, y, 200), index 1 at (70, y,
		// 340) and index 0 at (70, y, 60).
		if (key == 3){
			// The right-facing group includes both right diagonals. Out of a fight all three
			// directions share one layout; only in a fight does each diagonal get its own offsets.
			if (direction == Position.RIGHT || direction == Position.DIAGONAL_TOP_RIGHT
					|| direction == Position.DIAGONAL_DOWN_RIGHT) {
				// Out of a fight only the Rider type changes the layout. In a fight type is
				// ignored, and rangedUnit decides instead.
				if (!isFighting) {
					// Riders sit 160 in from X2 and 140 in from X, where other units use 70 on
					// both sides, so the three riders are drawn closer to the middle of the cell
					// along x.
					if (type == TypeObjects.Rider) {
						if (index == 2) {
							// Z + (Z2 - Z) / 2 is the z midpoint of the cell. The whole sum is
							// cast to int, so a fractional midpoint is truncated toward zero.
							return position.set((int) (cell.getX2() - 160.f), cell.getY(),
									(int) (cell.getZ() + ((cell.getZ2() - cell.getZ()) / 2)));
						} else if (index == 1) {
							return position.set((int) (cell.getX() + 140.f), cell.getY(),
									(int) (cell.getZ2() - 60.f));
						} else {
							return position.set((int) (cell.getX() + 140.f), cell.getY(),
									(int) (cell.getZ() + 60.f));
						}
					} else if (index == 2) {
						return position.set((int) (cell.getX2() - 70.f), cell.getY(),
								(int) (cell.getZ() + ((cell.getZ2() - cell.getZ()) / 2)));
					} else if (index == 1) {
						return position.set((int) (cell.getX() + 70.f), cell.getY(), (int) (cell.getZ2() - 60.f));
					} else {
						return position.set((int) (cell.getX() + 70.f), cell.getY(), (int) (cell.getZ() + 60.f));
					}
				} else {
					// In a right-facing fight all three slots line up on one x column. Melee units
					// stand 100 in from X2 and ranged units 200 in, which keeps ranged figures
					// further from the right edge.
					if (direction == Position.RIGHT) {
						if (!GameController.ourInstance().rangedUnit) {
							if (index == 2) {
								return position.set((int) (cell.getX2() - 100f), cell.getY(),
										(int) (cell.getZ() + ((cell.getZ2() - cell.getZ()) / 2)));
							} else if (index == 1) {
								return position.set((int) (cell.getX2() - 100f), cell.getY(),
										(int) (cell.getZ2() - 60f));
							} else {
								return position.set((int) (cell.getX2() - 100f), cell.getY(),
										(int) (cell.getZ() + 60f));
							}
						} else {
							if (index == 2) {
								return position.set((int) (cell.getX2() - 200f), cell.getY(),
										(int) (cell.getZ() + ((cell.getZ2() - cell.getZ()) / 2)));
							} else if (index == 1) {
								return position.set((int) (cell.getX2() - 200f), cell.getY(),
										(int) (cell.getZ2() - 60f));
							} else {
								return position.set((int) (cell.getX2() - 200f), cell.getY(),
										(int) (cell.getZ() + 60f));
							}
						}
					} else if (direction == Position.DIAGONAL_TOP_RIGHT) {
						// The diagonal fight layouts use separate offsets for each slot, and these
						// can fall outside the cell: melee index 1 goes to X2 + 100 and index 0 to
						// Z - 40.
						if (!GameController.ourInstance().rangedUnit) {
							if (index == 2) {
								return position.set((int) (cell.getX2() - 50f), cell.getY(),
										(int) (cell.getZ() + ((cell.getZ2() - cell.getZ()) / 2) - 120f));
							} else if (index == 1) {
								return position.set((int) (cell.getX2() + 100f), cell.getY(),
										(int) (cell.getZ2() - 160f));
							} else {
								return position.set((int) (cell.getX2() - 160f), cell.getY(),
										(int) (cell.getZ() - 40f));
							}
						} else {
							if (index == 2) {
								return position.set((int) (cell.getX2() - 190f), cell.getY(),
										(int) (cell.getZ() + ((cell.getZ2() - cell.getZ()) / 2)));
							} else if (index == 1) {
								return position.set((int) (cell.getX2() - 60f), cell.getY(),
										(int) (cell.getZ2() - 60f));
							} else {
								return position.set((int) (cell.getX2() - 320f), cell.getY(),
										(int) (cell.getZ() + 60f));
							}
						}
					}
					else {
						// Only DIAGONAL_DOWN_RIGHT reaches here, since it is the one right-group
						// direction left. Here the z offsets are added, so slots move toward Z2 or
						// past it (melee index 1 lands at Z2 + 90).
						if (!GameController.ourInstance().rangedUnit) {
							if (index == 2) {
								// The +150 is added after the int cast, so the midpoint is
								// truncated before the shift. The other slots are cast after
								// adding.
								return position.set((int) (cell.getX2() - 50f), cell.getY(),
										(int) (cell.getZ() + ((cell.getZ2() - cell.getZ()) / 2)) + 150);
							} else if (index == 1) {
								return position.set((int) (cell.getX2() - 160f), cell.getY(),
										(int) (cell.getZ2() + 90f));
							} else {
								return position.set((int) (cell.getX2() + 100f), cell.getY(),
										(int) (cell.getZ() + 210f));
							}
						} else {
							if (index == 2) {
								return position.set((int) (cell.getX2() - 180f), cell.getY(),
										(int) (cell.getZ() + ((cell.getZ2() - cell.getZ()) / 2)) + 20);
							} else if (index == 1) {
								return position.set((int) (cell.getX2() - 300f), cell.getY(),
										(int) (cell.getZ2() - 10f));
							} else {
								return position.set((int) (cell.getX2() - 60f), cell.getY(),
										(int) (cell.getZ() + 110f));
							}
						}
					}
				}
			}
			else if (direction == Position.LEFT || direction == Position.DIAGONAL_TOP_LEFT
					|| direction == Position.DIAGONAL_DOWN_LEFT) {
				// The left group mirrors the right one along x. Offsets taken from X2 there are
				// taken from X here, and index 1 and index 0 swap between the Z and Z2 sides. For
				// example, a non-fighting foot unit at index 1 goes to (X2 - 70, Z + 60) instead
				// of (X + 70, Z2 - 60).
				if (!isFighting) {
					if (type == TypeObjects.Rider) {
						if (index == 2) {
							return position.set((int) (cell.getX() + 160.f), cell.getY(),
									(int) (cell.getZ() + ((cell.getZ2() - cell.getZ()) / 2)));
						} else if (index == 1) {
							return position.set((int) (cell.getX2() - 140.f), cell.getY(),
									(int) (cell.getZ() + 60.f));
						} else {
							return position.set((int) (cell.getX2() - 140.f), cell.getY(),
									(int) (cell.getZ2() - 60.f));
						}
					} else if (index == 2) {
						return position.set((int) (cell.getX() + 70.f), cell.getY(),
								(int) (cell.getZ() + ((cell.getZ2() - cell.getZ()) / 2)));
					} else if (index == 1) {
						return position.set((int) (cell.getX2() - 70.f), cell.getY(), (int) (cell.getZ() + 60.f));
					} else {
						return position.set((int) (cell.getX2() - 70.f), cell.getY(), (int) (cell.getZ2() - 60.f));
					}
				} else {
					// Melee units stand 100 in from X and ranged units 200 in. All three share one
					// column, as in the right-facing fight.
					if (direction == Position.LEFT) {
						if (!GameController.ourInstance().rangedUnit) {
							if (index == 2) {
								return position.set((int) (cell.getX() + 100f), cell.getY(),
										(int) (cell.getZ() + ((cell.getZ2() - cell.getZ()) / 2)));
							} else if (index == 1) {
								return position.set((int) (cell.getX() + 100f), cell.getY(),
										(int) (cell.getZ() + 60f));
							} else {
								return position.set((int) (cell.getX() + 100f), cell.getY(),
										(int) (cell.getZ2() - 60f));
							}
						} else {
							if (index == 2) {
								return position.set((int) (cell.getX() + 200f), cell.getY(),
										(int) (cell.getZ() + ((cell.getZ2() - cell.getZ()) / 2)));
							} else if (index == 1) {
								return position.set((int) (cell.getX() + 200f), cell.getY(),
										(int) (cell.getZ() + 60f));
							} else {
								return position.set((int) (cell.getX() + 200f), cell.getY(),
										(int) (cell.getZ2() - 60f));
							}
						}
					} else if (direction == Position.DIAGONAL_TOP_LEFT) {
						// Melee index 0 here lands at X - 40, outside the low x edge of the cell.
						if (!GameController.ourInstance().rangedUnit) {
							if (index == 2) {
								return position.set((int) (cell.getX() + 100f), cell.getY(),
										(int) (cell.getZ() + ((cell.getZ2() - cell.getZ()) / 2)) - 100);
							} else if (index == 1) {
								return position.set((int) (cell.getX() + 210f), cell.getY(),
										(int) (cell.getZ() - 40f));
							} else {
								return position.set((int) (cell.getX() - 40f), cell.getY(),
										(int) (cell.getZ2() - 160f));
							}
						} else {
							if (index == 2) {
								return position.set((int) (cell.getX() + 200f), cell.getY(),
										(int) (cell.getZ() + ((cell.getZ2() - cell.getZ()) / 2)));
							} else if (index == 1) {
								return position.set((int) (cell.getX() + 320f), cell.getY(),
										(int) (cell.getZ() + 60f));
							} else {
								return position.set((int) (cell.getX() + 100f), cell.getY(),
										(int) (cell.getZ2() - 60f));
							}
						}
					}
					else {
						// Only DIAGONAL_DOWN_LEFT reaches here. Melee index 0 at Z2 + 40 lies past
						// the far z edge of the cell.
						if (!GameController.ourInstance().rangedUnit) {
							if (index == 2) {
								return position.set((int) (cell.getX() + 110f), cell.getY(),
										(int) (cell.getZ() + ((cell.getZ2() - cell.getZ()) / 2)) + 100);
							} else if (index == 1) {
								return position.set((int) (cell.getX() + 10f), cell.getY(),
										(int) (cell.getZ() + 160f));
							} else {
								return position.set((int) (cell.getX() + 210f), cell.getY(),
										(int) (cell.getZ2() + 40f));
							}
						} else {
							if (index == 2) {
								return position.set((int) (cell.getX() + 200f), cell.getY(),
										(int) (cell.getZ() + ((cell.getZ2() - cell.getZ()) / 2)));
							} else if (index == 1) {
								return position.set((int) (cell.getX() + 100f), cell.getY(),
										(int) (cell.getZ() + 60f));
							} else {
								return position.set((int) (cell.getX() + 320f), cell.getY(),
										(int) (cell.getZ2() - 60f));
							}
						}
					}
				}
			}
			else if (direction == Position.TOP) {
				// TOP spreads the group along x: index 2 at the x midpoint, index 1 toward X2 and
				// index 0 toward X. Out of a fight, riders put index 2 at Z + 100 and the pair at
				// Z2 - 80, while other units use Z + 80 and Z2 - 50.
				if (!isFighting) {
					if (type == TypeObjects.Rider) {
						if (index == 2) {
							return position.set((int) (cell.getX() + ((cell.getX2() - cell.getX()) / 2)), cell.getY(),
									(int) (cell.getZ() + 100.f));
						} else if (index == 1) {
							return position.set((int) (cell.getX2() - 30f), cell.getY(),
									(int) (cell.getZ2() - 80.f));
						} else {
							return position.set((int) (cell.getX() + 30f), cell.getY(), (int) (cell.getZ2() - 80.f));
						}
					} else if (index == 2) {
						return position.set((int) (cell.getX() + ((cell.getX2() - cell.getX()) / 2)), cell.getY(),
								(int) (cell.getZ() + 80f));
					} else if (index == 1) {
						// The int cast here covers only getZ2(), so the bound is truncated before
						// 50 is subtracted.
						return position.set((int) (cell.getX2() - 60f), cell.getY(), (int) cell.getZ2() - 50f);
					} else {
						return position.set((int) (cell.getX() + 60f), cell.getY(), (int) cell.getZ2() - 50f);
					}
				} else {
					// In a fight all three slots share one z row: Z + 100 for melee and Z + 200
					// for ranged units. Index 1 and index 0 stay 30 in from the x edges.
					if (!GameController.ourInstance().rangedUnit) {
						if (index == 2) {
							return position.set((int) (cell.getX() + ((cell.getX2() - cell.getX()) / 2)), cell.getY(),
									(int) (cell.getZ() + 100f));
						} else if (index == 1) {
							return position.set((int) (cell.getX2() - 30f), cell.getY(), (int) (cell.getZ() + 100f));
						} else {
							return position.set((int) (cell.getX() + 30f), cell.getY(), (int) (cell.getZ() + 100f));
						}
					} else {
						if (index == 2) {
							return position.set((int) (cell.getX() + ((cell.getX2() - cell.getX()) / 2)), cell.getY(),
									(int) (cell.getZ() + 200f));
						} else if (index == 1) {
							return position.set((int) (cell.getX2() - 30f), cell.getY(), (int) (cell.getZ() + 200f));
						} else {
							return position.set((int) (cell.getX() + 30f), cell.getY(), (int) (cell.getZ() + 200f));
						}
					}
				}
			} else if (direction == Position.DOWN) {
				// DOWN mirrors TOP along z. Its rows are measured back from Z2 (in a fight, Z2 -
				// 140 for melee and Z2 - 200 for ranged), and index 1 takes the x side that TOP
				// gives to index 0.
				if (!isFighting) {
					if (type == TypeObjects.Rider) {
						if (index == 2) {
							return position.set((int) (cell.getX() + ((cell.getX2() - cell.getX()) / 2)), cell.getY(),
									(int) (cell.getZ2() - 140.f));
						} else if (index == 1) {
							return position.set((int) (cell.getX() + 30f), cell.getY(),
									(int) (cell.getZ() + 80.f));
						} else {
							return position.set((int) (cell.getX2() - 30f), cell.getY(),
									(int) (cell.getZ() + 80.f));
						}
					} else if (index == 2) {
						return position.set((int) (cell.getX() + ((cell.getX2() - cell.getX()) / 2)), cell.getY(),
								(int) (cell.getZ2() - 80.f));
					} else if (index == 1) {
						return position.set((int) (cell.getX() + 60.f), cell.getY(), (int) cell.getZ() + 50f);
					} else {
						return position.set((int) (cell.getX2() - 60.f), cell.getY(), (int) cell.getZ() + 50f);
					}
				} else {
					if (!GameController.ourInstance().rangedUnit) {
						if (index == 2) {
							return position.set((int) (cell.getX() + ((cell.getX2() - cell.getX()) / 2)), cell.getY(),
									(int) (cell.getZ2() - 140.f));
						} else if (index == 1) {
							return position.set((int) (cell.getX() + 30f), cell.getY(), (int) (cell.getZ2() - 140.f));
						} else {
							return position.set((int) (cell.getX2() - 30f), cell.getY(),
									(int) (cell.getZ2() - 140.f));
						}
					} else {
						if (index == 2) {
							return position.set((int) (cell.getX() + ((cell.getX2() - cell.getX()) / 2)), cell.getY(),
									(int) (cell.getZ2() - 200.f));
						} else if (index == 1) {
							return position.set((int) (cell.getX() + 30f), cell.getY(),
									(int) (cell.getZ2() - 200.f));
						} else {
							return position.set((int) (cell.getX2() - 30f), cell.getY(),
									(int) (cell.getZ2() - 200.f));
						}
					}
				}
			}
			else if (direction == Position.VERTICAL_RIGHT) {
				// The VERTICAL and HORIZONTAL directions ignore fighting, rangedUnit and type.
				// They use plain insets of 70 on x and 60 on z.
				if (index == 2) {
					return position.set((int) (cell.getX2() - 70f), cell.getY(),
							(int) (cell.getZ() + (cell.getZ2() - cell.getZ()) / 2));
				} else if (index == 1) {
					return position.set((int) (cell.getX2() - 70f), cell.getY(), (int) (cell.getZ2() - 60f));
				} else {
					return position.set((int) (cell.getX2() - 70f), cell.getY(), (int) (cell.getZ() + 60f));
				}
			} else if (direction == Position.VERTICAL_LEFT) {
				if (index == 2) {
					return position.set((int) (cell.getX() + 70f), cell.getY(),
							(int) (cell.getZ() + (cell.getZ2() - cell.getZ()) / 2));
				} else if (index == 1) {
					return position.set((int) (cell.getX() + 70), cell.getY(), (int) (cell.getZ2() - 60f));
				} else {
					return position.set((int) (cell.getX() + 70f), cell.getY(), (int) (cell.getZ() + 60f));
				}
			} else if (direction == Position.HORIZONTAL_DOWN) {
				if (index == 2) {
					return position.set((int) (cell.getX() + (cell.getX2() - cell.getX()) / 2), cell.getY(),
							(int) (cell.getZ2()) - 60f);
				} else if (index == 1) {
					return position.set((int) (cell.getX() + 70f), cell.getY(), (int) (cell.getZ2() - 60f));
				} else {
					return position.set((int) (cell.getX2() - 70f), cell.getY(), (int) (cell.getZ2() - 60f));
				}
			} else {
				// Catches every direction not matched above, null included, and places the row at
				// Z + 60.
				if (index == 2) {
					return position.set((int) (cell.getX() + (cell.getX2() - cell.getX()) / 2), cell.getY(),
							(int) cell.getZ() + 60f);
				} else if (index == 1) {
					return position.set((int) (cell.getX() + 70f), cell.getY(), (int) (cell.getZ() + 60f));
				} else {
					return position.set((int) (cell.getX2() - 70f), cell.getY(), (int) (cell.getZ() + 60f));
				}
			}
		}

		else if (key == 2){
			// Two-figure layout. For RIGHT and LEFT the pair shares the x midpoint, 100 in from
			// each z edge, and a fighting melee pair shifts 100 toward the side it faces. With
			// X..X2 = 0..400 and Z..Z2 = 0..400, a fighting melee RIGHT pair puts index 1 at (300,
			// y, 300) and index 0 at (300, y, 100).
			if (direction == Position.RIGHT || direction == Position.LEFT) {
				// Both conditions must hold. Ranged units, and any unit out of a fight, take the
				// centred placement below.
				if (!GameController.ourInstance().rangedUnit && isFighting) {
					if (direction == Position.RIGHT) {
						if (index == 1) {
							return position.set((int) (cell.getX() + ((cell.getX2() - cell.getX()) / 2)) + 100,
									cell.getY(), (int) (cell.getZ2() - 100f));
						} else {
							return position.set((int) (cell.getX() + ((cell.getX2() - cell.getX()) / 2)) + 100,
									cell.getY(), (int) (cell.getZ() + 100f));
						}
					} else if (index == 1) {
						return position.set((int) (cell.getX() + ((cell.getX2() - cell.getX()) / 2)) - 100,
								cell.getY(), (int) (cell.getZ2() - 100f));
					} else {
						return position.set((int) (cell.getX() + ((cell.getX2() - cell.getX()) / 2)) - 100,
								cell.getY(), (int) (cell.getZ() + 100f));
					}
				} else if (index == 1) {
					return position.set((int) (cell.getX() + ((cell.getX2() - cell.getX()) / 2)), cell.getY(),
							(int) (cell.getZ2() - 100f));
				} else {
					return position.set((int) (cell.getX() + ((cell.getX2() - cell.getX()) / 2)), cell.getY(),
							(int) (cell.getZ() + 100f));
				}
			} else if (direction == Position.DOWN || direction == Position.TOP) {
				// A TOP or DOWN pair sits 100 in from each x edge at the z midpoint. A fighting
				// melee pair moves 100 toward Z for TOP and toward Z2 for DOWN.
				if (!GameController.ourInstance().rangedUnit && isFighting) {
					if (direction == Position.TOP) {
						if (index == 1) {
							return position.set((int) (cell.getX() + 100f), cell.getY(),
									(int) (cell.getZ() + ((cell.getZ2() - cell.getZ()) / 2)) - 100);
						} else {
							return position.set((int) (cell.getX2() - 100f), cell.getY(),
									(int) (cell.getZ() + ((cell.getZ2() - cell.getZ()) / 2)) - 100);
						}
					} else if (index == 1) {
						return position.set((int) (cell.getX() + 100f), cell.getY(),
								(int) (cell.getZ() + ((cell.getZ2() - cell.getZ()) / 2)) + 100);
					} else {
						return position.set((int) (cell.getX2() - 100f), cell.getY(),
								(int) (cell.getZ() + ((cell.getZ2() - cell.getZ()) / 2)) + 100);
					}
				} else if (index == 1) {
					return position.set((int) (cell.getX() + 100f), cell.getY(),
							(int) (cell.getZ() + ((cell.getZ2() - cell.getZ()) / 2)));
				} else {
					return position.set((int) (cell.getX2() - 100f), cell.getY(),
							(int) (cell.getZ() + ((cell.getZ2() - cell.getZ()) / 2)));
				}
			} else if (direction == Position.DIAGONAL_DOWN_LEFT || direction == Position.DIAGONAL_TOP_LEFT) {
				// The left diagonals take offsets from X only, so the spots depend on where the
				// cell starts and not on how wide it is. The z shifts reach up to 200 from the
				// midpoint.
				if (!GameController.ourInstance().rangedUnit && isFighting) {
					if (direction == Position.DIAGONAL_DOWN_LEFT) {
						if (index == 1) {
							return position.set((int) cell.getX(), cell.getY(),
									(int) (cell.getZ() + ((cell.getZ2() - cell.getZ()) / 2)));
						} else {
							return position.set((int) (cell.getX() + 180f), cell.getY(),
									(int) (cell.getZ() + ((cell.getZ2() - cell.getZ()) / 2)) + 200);
						}
					} else {
						if (index == 1) {
							return position.set((int) (cell.getX() + 240f), cell.getY(),
									(int) (cell.getZ() + ((cell.getZ2() - cell.getZ()) / 2)) - 200);
						} else {
							return position.set((int) (cell.getX() + 60f), cell.getY(),
									(int) (cell.getZ() + ((cell.getZ2() - cell.getZ()) / 2)));
						}
					}
				} else if (direction == Position.DIAGONAL_DOWN_LEFT) {
					// Out of a fight, DIAGONAL_DOWN_LEFT puts index 1 at (X + 90, mid - 80) and
					// index 0 at (X + 270, mid + 120). DIAGONAL_TOP_LEFT below swaps the x offsets
					// between the two slots.
					if (index == 1) {
						return position.set((int) (cell.getX() + 90f), cell.getY(),
								(int) (cell.getZ() + ((cell.getZ2() - cell.getZ()) / 2)) - 80);
					} else {
						return position.set((int) (cell.getX() + 270f), cell.getY(),
								(int) (cell.getZ() + ((cell.getZ2() - cell.getZ()) / 2)) + 120);
					}
				} else {
					if (index == 1) {
						return position.set((int) (cell.getX() + 270f), cell.getY(),
								(int) (cell.getZ() + ((cell.getZ2() - cell.getZ()) / 2)) - 80);
					} else {
						return position.set((int) (cell.getX() + 90f), cell.getY(),
								(int) (cell.getZ() + ((cell.getZ2() - cell.getZ()) / 2)) + 120);
					}
				}
			} else if (direction == Position.DIAGONAL_DOWN_RIGHT || direction == Position.DIAGONAL_TOP_RIGHT) {
				// The right diagonals also measure x from X rather than X2. Their fighting offsets
				// reach X + 350 and mid + 300.
				if (!GameController.ourInstance().rangedUnit && isFighting) {
					if (direction == Position.DIAGONAL_DOWN_RIGHT) {
						if (index == 1) {
							return position.set((int) (cell.getX() + 320f), cell.getY(),
									(int) (cell.getZ() + ((cell.getZ2() - cell.getZ()) / 2)) + 100);
						} else {
							return position.set((int) (cell.getX() + 140f), cell.getY(),
									(int) (cell.getZ() + ((cell.getZ2() - cell.getZ()) / 2)) + 300);
						}
					} else {
						if (index == 1) {
							return position.set((int) (cell.getX() + 170f), cell.getY(),
									(int) (cell.getZ() + ((cell.getZ2() - cell.getZ()) / 2)) - 250);
						} else {
							return position.set((int) (cell.getX() + 350f), cell.getY(),
									(int) (cell.getZ() + ((cell.getZ2() - cell.getZ()) / 2)) - 50);
						}
					}
				} else if (direction == Position.DIAGONAL_DOWN_RIGHT) {
					// Out of a fight, DIAGONAL_DOWN_RIGHT reuses the DIAGONAL_TOP_LEFT spots, and
					// DIAGONAL_TOP_RIGHT below reuses the DIAGONAL_DOWN_LEFT ones.
					if (index == 1){
						return position.set((int) (cell.getX() + 270f), cell.getY(),
								(int) (cell.getZ() + ((cell.getZ2() - cell.getZ()) / 2)) - 80);
					} else {
						return position.set((int) (cell.getX() + 90f), cell.getY(),
								(int) (cell.getZ() + ((cell.getZ2() - cell.getZ()) / 2)) + 120);
					}
				} else {
					if (index == 1){
						return position.set((int) (cell.getX() + 90f), cell.getY(),
								(int) (cell.getZ() + ((cell.getZ2() - cell.getZ()) / 2)) - 80);
					} else {
						return position.set((int) (cell.getX() + 270f), cell.getY(),
								(int) (cell.getZ() + ((cell.getZ2() - cell.getZ()) / 2)) + 120);
					}
				}
			} else if (direction == Position.VERTICAL_RIGHT) {
				// The edge directions drop the middle slot of the three-figure layout and keep its
				// two outer spots unchanged.
				if (index == 1) {
					return position.set((int) (cell.getX2() - 70f), cell.getY(), (int) (cell.getZ2() - 60f));
				} else {
					return position.set((int) (cell.getX2() - 70f), cell.getY(), (int) (cell.getZ() + 60f));
				}
			} else if (direction == Position.VERTICAL_LEFT) {
				if (index == 1) {
					return position.set((int) (cell.getX() + 70f), cell.getY(), (int) (cell.getZ2() - 60f));
				} else {
					return position.set((int) (cell.getX() + 70f), cell.getY(), (int) (cell.getZ() + 60f));
				}
			} else if (direction == Position.HORIZONTAL_DOWN) {
				if (index == 1) {
					return position.set((int) (cell.getX() + 70f), cell.getY(), (int) (cell.getZ2() - 60f));
				} else {
					return position.set((int) (cell.getX2() - 70f), cell.getY(), (int) (cell.getZ2() - 60f));
				}
			} else {
				// As in the three-figure layout, any unmatched direction, null included, falls
				// here.
				if (index == 1) {
					return position.set((int) (cell.getX() + 70f), cell.getY(), (int) (cell.getZ() + 60f));
				} else {
					return position.set((int) (cell.getX2() - 70f), cell.getY(), (int) (cell.getZ() + 60f));
				}
			}
		}

		else {
			// Single-figure layout, used for any key other than 2 or 3, whether 0, negative or
			// larger. The four straight and four diagonal directions all share this branch.
			if (direction == Position.RIGHT || direction == Position.LEFT
					|| direction == Position.DOWN || direction == Position.TOP
					|| direction == Position.DIAGONAL_DOWN_LEFT || direction == Position.DIAGONAL_DOWN_RIGHT
					|| direction == Position.DIAGONAL_TOP_LEFT || direction == Position.DIAGONAL_TOP_RIGHT) {
				// The Siege_Weapon check comes before the fight flags, so siege weapons ignore
				// fighting and rangedUnit, and they are raised 100 above the cell Y. All three
				// right directions share one spot.
				if (type == TypeObjects.Siege_Weapon){
					if (direction == Position.RIGHT || direction == Position.DIAGONAL_DOWN_RIGHT
							|| direction == Position.DIAGONAL_TOP_RIGHT) {
						return position.set((int) (cell.getX2() - 180), cell.getY() + 100, (int) (cell.getZ2() - 190));
					} else if (direction == Position.LEFT) {
						return position.set((int) (cell.getX() + 220), cell.getY() + 100, (int) (cell.getZ2() + 50));
					} else if (direction == Position.DOWN) {
						return position.set((int) (cell.getX() + 150), cell.getY() + 100, (int) cell.getZ2() - 70);
					} else {
						// Only TOP and the two left diagonals get this far, so the final else
						// serves TOP.
						if (direction == Position.DIAGONAL_DOWN_LEFT || direction == Position.DIAGONAL_TOP_LEFT) {
							return position.set((int) (cell.getX() + 180), cell.getY() + 100, (int) (cell.getZ2() - 200));
						} else {
							return position.set((int) (cell.getX2() - 220), cell.getY() + 100, (int) cell.getZ2() + 30);
						}
					}
				} else if (!GameController.ourInstance().rangedUnit && isFighting) {
					// A fighting melee figure steps from the cell centre toward the way it faces:
					// 120 along one axis for straight directions, and 150 along both axes for
					// diagonals. With a 0..400 cell, LEFT gives (80, y, 200) and
					// DIAGONAL_DOWN_RIGHT gives (350, y, 350).
					if (direction == Position.LEFT) {
						return position.set((int) (cell.getX() + ((cell.getX2() - cell.getX()) / 2)) - 120,
								cell.getY(), (int) (cell.getZ() + ((cell.getZ2() - cell.getZ()) / 2)));
					} else if (direction == Position.RIGHT) {
						return position.set((int) (cell.getX() + ((cell.getX2() - cell.getX()) / 2)) + 120,
								cell.getY(), (int) (cell.getZ() + ((cell.getZ2() - cell.getZ()) / 2)));
					} else if (direction == Position.TOP) {
						return position.set((int) (cell.getX() + ((cell.getX2() - cell.getX()) / 2)), cell.getY(),
								(int) (cell.getZ() + ((cell.getZ2() - cell.getZ()) / 2)) - 120);
					} else if (direction == Position.DOWN) {
						return position.set((int) (cell.getX() + ((cell.getX2() - cell.getX()) / 2)), cell.getY(),
								(int) (cell.getZ() + ((cell.getZ2() - cell.getZ()) / 2)) + 120);
					} else if (direction == Position.DIAGONAL_TOP_LEFT) {
						return position.set((int) (cell.getX() + ((cell.getX2() - cell.getX()) / 2)) - 150,
								cell.getY(), (int) (cell.getZ() + ((cell.getZ2() - cell.getZ()) / 2)) - 150);
					} else if (direction == Position.DIAGONAL_DOWN_LEFT) {
						return position.set((int) (cell.getX() + ((cell.getX2() - cell.getX()) / 2)) - 150,
								cell.getY(), (int) (cell.getZ() + ((cell.getZ2() - cell.getZ()) / 2)) + 150);
					} else if (direction == Position.DIAGONAL_TOP_RIGHT) {
						return position.set((int) (cell.getX() + ((cell.getX2() - cell.getX()) / 2)) + 150,
								cell.getY(), (int) (cell.getZ() + ((cell.getZ2() - cell.getZ()) / 2)) - 150);
					} else {
						return position.set((int) (cell.getX() + ((cell.getX2() - cell.getX()) / 2)) + 150,
								cell.getY(), (int) (cell.getZ() + ((cell.getZ2() - cell.getZ()) / 2)) + 150);
					}
				} else {
					// Ranged figures, and any figure out of a fight, stand at the cell centre.
					return position.set((int) (cell.getX() + ((cell.getX2() - cell.getX()) / 2)), cell.getY(),
							(int) (cell.getZ() + ((cell.getZ2() - cell.getZ()) / 2)));
				}
			} else if (direction == Position.VERTICAL_RIGHT) {
				// The edge directions put the single figure at the middle of the matching edge
				// strip, 70 in on x or 60 in on z, whatever its type or the flags.
				return position.set((int) (cell.getX2() - 70f), cell.getY(),
						(int) (cell.getZ() + (cell.getZ2() - cell.getZ()) / 2));
			} else if (direction == Position.VERTICAL_LEFT) {
				return position.set((int) (cell.getX() + 70f), cell.getY(),
						(int) (cell.getZ() + (cell.getZ2() - cell.getZ()) / 2));
			} else if (direction == Position.HORIZONTAL_DOWN) {
				return position.set((int) (cell.getX() + (cell.getX2() - cell.getX()) / 2), cell.getY(),
						(int) (cell.getZ2() - 60f));
			} else {
				return position.set((int) (cell.getX() + (cell.getX2() - cell.getX()) / 2), cell.getY(),
						(int) (cell.getZ() + 60f));
			}
		}
	}

	/**
	 * Gives a model's rotation angle in degrees for a direction. Siege_Weapon and Boat snap every
	 * right or left variant, diagonals included, to 90 or -90. TOP and HORIZONTAL_TOP give 180.
	 * Anything unmatched, such as DOWN, HORIZONTAL_DOWN or null, gives -360, a full turn that
	 * faces the same way as 0.
	 */
	public float getDegreesByDirection(Position direction, TypeObjects typeObjects){
		if (typeObjects == TypeObjects.Siege_Weapon || typeObjects == TypeObjects.Boat) {
			if (direction == Position.RIGHT || direction == Position.VERTICAL_RIGHT
					|| direction == Position.DIAGONAL_DOWN_RIGHT || direction == Position.DIAGONAL_TOP_RIGHT) {
				return 90f;
			} else if (direction == Position.LEFT || direction == Position.VERTICAL_LEFT
					|| direction == Position.DIAGONAL_DOWN_LEFT || direction == Position.DIAGONAL_TOP_LEFT) {
				return -90f;
			} else if (direction == Position.TOP || direction == Position.HORIZONTAL_TOP) {
				return 180f;
			} else return -360f;
		} else {
			// For other types a diagonal lands halfway between its side heading and the TOP or
			// DOWN heading. DIAGONAL_TOP_RIGHT is 135, between 90 and 180, and DIAGONAL_DOWN_LEFT
			// is -45, between -90 and the full turn used for DOWN.
			if (direction == Position.RIGHT || direction == Position.VERTICAL_RIGHT) {
				return 90f;
			} else if (direction == Position.DIAGONAL_TOP_RIGHT) {
				return 135f;
			} else if (direction == Position.DIAGONAL_DOWN_RIGHT) {
				return 45f;
			} else if (direction == Position.LEFT || direction == Position.VERTICAL_LEFT) {
				return -90f;
			} else if (direction == Position.DIAGONAL_DOWN_LEFT) {
				return -45f;
			} else if (direction == Position.DIAGONAL_TOP_LEFT) {
				return -135f;
			} else if (direction == Position.TOP || direction == Position.HORIZONTAL_TOP){
				return 180f;
			} else return -360f;
		}
	}

	/**
	 * Computes the right-hand point. x is kept, z is shifted toward smaller z, and y is set to a
	 * fixed height rather than offset from curPosition.y. A new Vector3 is built on every call,
	 * unlike getControlPointUnits, so callers can keep it. Types other than the five handled, such
	 * as Boat, return null, so results need a null check.
	 */
	public Vector3 getPositionRightHand(Vector3 curPosition, TypeObjects typeObjects,
												   TypeObjects typeTerrain, int sizeTerrain) {
		switch (typeObjects) {
			// Riders ignore terrain and sit at height 175.
			case Rider:
				return new Vector3(curPosition.x, 175f, curPosition.z - 40f);
			case Swordsman:
				// On a Hill the height drops as sizeTerrain grows: below 3 gives 120, exactly 3
				// gives 100, and above 3 gives 80 with z - 65. That last value is also the result
				// off hills.
				if (typeTerrain == TypeObjects.Hill) {
					if (sizeTerrain < 3) {
						return new Vector3(curPosition.x, 120.f, curPosition.z - 60f);
					} else if (sizeTerrain == 3) {
						return new Vector3(curPosition.x, 100.f, curPosition.z - 60f);
					} else {
						return new Vector3(curPosition.x, 80.f, curPosition.z - 65f);
					}
				} else {
					return new Vector3(curPosition.x, 80.f, curPosition.z - 65f);
				}
			case Archer:
				if (typeTerrain == TypeObjects.Hill) {
					// Archers check only for size 3. A Hill of size 3 gives height 120, any other
					// size, smaller or larger, gives 160, and off hills the height is 120.
					if (sizeTerrain == 3) {
						return new Vector3(curPosition.x, 120.f, curPosition.z - 30f);
					} else {
						return new Vector3(curPosition.x, 160.f, curPosition.z - 30f);
					}
				} else {
					return new Vector3(curPosition.x, 120.f, curPosition.z - 30f);
				}
			// Only a Hill smaller than 3 lifts spearmen to 160; every other case gives 130.
			case Spearmen:
				if (typeTerrain == TypeObjects.Hill){
					if (sizeTerrain < 3) {
						return new Vector3(curPosition.x, 160.f, curPosition.z - 30f);
					} else if (sizeTerrain == 3) {
						return new Vector3(curPosition.x, 130.f, curPosition.z - 30f);
					} else {
						return new Vector3(curPosition.x, 130.f, curPosition.z - 30f);
					}
				} else {
					return new Vector3(curPosition.x, 130.f, curPosition.z - 30f);
				}
			// Siege_Weapon gets the same point from all four hand methods: the x and z of
			// curPosition at height 200.
			case Siege_Weapon:
				return new Vector3(curPosition.x, 200.f, curPosition.z);
			default:
				return null;
		}
	}

	/**
	 * Left-hand counterpart: z is shifted toward larger z, and riders and swordsmen also move 15
	 * and 5 lower in x. Heights match the right-hand method except in two cases. Swordsmen stay at
	 * 100 wherever the right hand uses 100 or 80, and spearmen use 140 where the right hand uses
	 * 130.
	 */
	public Vector3 getPositionLeftHand(Vector3 curPosition, TypeObjects typeObjects,
													  TypeObjects typeTerrain, int sizeTerrain) {
		switch (typeObjects) {
			case Rider:
				return new Vector3(curPosition.x - 15f, 175f, curPosition.z + 40f);
			case Swordsman:
				if (typeTerrain == TypeObjects.Hill) {
					if (sizeTerrain < 3) {
						return new Vector3(curPosition.x - 5f, 120.f, curPosition.z + 55f);
					} else if (sizeTerrain == 3) {
						return new Vector3(curPosition.x - 5f, 100.f, curPosition.z + 55f);
					} else {
						return new Vector3(curPosition.x - 5f, 100.f, curPosition.z + 55f);
					}
				} else {
					return new Vector3(curPosition.x - 5f, 100.f, curPosition.z + 55f);
				}
			case Archer:
				if (typeTerrain == TypeObjects.Hill) {
					if (sizeTerrain == 3) {
						return new Vector3(curPosition.x, 120.f, curPosition.z + 40f);
					} else {
						return new Vector3(curPosition.x, 160.f, curPosition.z + 40f);
					}
				} else {
					return new Vector3(curPosition.x, 120.f, curPosition.z + 40f);
				}
			case Spearmen:
				if (typeTerrain == TypeObjects.Hill){
					if (sizeTerrain < 3) {
						return new Vector3(curPosition.x, 160.f, curPosition.z + 26f);
					} else if (sizeTerrain == 3) {
						return new Vector3(curPosition.x, 140.f, curPosition.z + 26f);
					} else {
						return new Vector3(curPosition.x, 140.f, curPosition.z + 26f);
					}
				} else {
					return new Vector3(curPosition.x, 140.f, curPosition.z + 26f);
				}
			case Siege_Weapon:
				return new Vector3(curPosition.x, 200.f, curPosition.z);
			default: return null;
		}
	}

	/**
	 * Top-hand point: the offset goes toward smaller x instead of z, by 40 for riders, 60 for
	 * swordsmen, and 30 for archers and spearmen. Riders also move 10 toward smaller z. Swordsmen
	 * get height 110 with z + 10 on hills larger than 3 and off hills.
	 */
	public Vector3 getPositionTopHand(Vector3 curPosition, TypeObjects typeObjects,
													TypeObjects typeTerrain, int sizeTerrain) {
		switch (typeObjects) {
			case Rider:
				return new Vector3(curPosition.x - 40f, 175f, curPosition.z - 10f);
			case Swordsman:
				if (typeTerrain == TypeObjects.Hill) {
					if (sizeTerrain < 3) {
						return new Vector3(curPosition.x - 60f, 120.f, curPosition.z);
					} else if (sizeTerrain == 3) {
						return new Vector3(curPosition.x - 60f, 110.f, curPosition.z);
					} else {
						return new Vector3(curPosition.x - 60f, 110.f, curPosition.z + 10f);
					}
				} else {
					return new Vector3(curPosition.x - 60f, 110.f, curPosition.z + 10f);
				}
			case Archer:
				if (typeTerrain == TypeObjects.Hill) {
					if (sizeTerrain == 3) {
						return new Vector3(curPosition.x - 30f, 120.f, curPosition.z);
					} else {
						return new Vector3(curPosition.x - 30f, 160.f, curPosition.z);
					}
				} else {
					return new Vector3(curPosition.x - 30f, 120.f, curPosition.z);
				}
			case Spearmen:
				if (typeTerrain == TypeObjects.Hill){
					if (sizeTerrain < 3) {
						return new Vector3(curPosition.x - 30f, 160.f, curPosition.z);
					} else if (sizeTerrain == 3) {
						return new Vector3(curPosition.x - 30f, 130.f, curPosition.z);
					} else {
						return new Vector3(curPosition.x - 30f, 130.f, curPosition.z);
					}
				} else {
					return new Vector3(curPosition.x - 30f, 130.f, curPosition.z);
				}
			case Siege_Weapon:
				return new Vector3(curPosition.x, 200.f, curPosition.z);
			default: return null;
		}
	}

	/**
	 * Bottom-hand point: mirrors the top one along x, adding the same 40, 60 and 30 offsets
	 * instead of subtracting them. Rider z goes up 10 rather than down. Swordsman heights match
	 * the left-hand method, with a z + 5 shift everywhere except on a size-3 Hill.
	 */
	public Vector3 getPositionBottomHand(Vector3 curPosition, TypeObjects typeObjects,
												TypeObjects typeTerrain, int sizeTerrain) {
		switch (typeObjects) {
			case Rider:
				return new Vector3(curPosition.x + 40f, 175f, curPosition.z + 10f);
			case Swordsman:
				if (typeTerrain == TypeObjects.Hill) {
					if (sizeTerrain < 3) {
						return new Vector3(curPosition.x + 60f, 120.f, curPosition.z + 5f);
					} else if (sizeTerrain == 3) {
						return new Vector3(curPosition.x + 60f, 100.f, curPosition.z);
					} else {
						return new Vector3(curPosition.x + 60f, 100.f, curPosition.z + 5f);
					}
				} else {
					return new Vector3(curPosition.x + 60f, 100.f, curPosition.z + 5f);
				}
			case Archer:
				if (typeTerrain == TypeObjects.Hill) {
					if (sizeTerrain == 3) {
						return new Vector3(curPosition.x + 30f, 120.f, curPosition.z);
					} else {
						return new Vector3(curPosition.x + 30f, 160.f, curPosition.z);
					}
				} else {
					return new Vector3(curPosition.x + 30f, 120.f, curPosition.z);
				}
			case Spearmen:
				if (typeTerrain == TypeObjects.Hill){
					if (sizeTerrain < 3) {
						return new Vector3(curPosition.x + 30f, 160.f, curPosition.z);
					} else if (sizeTerrain == 3) {
						return new Vector3(curPosition.x + 30f, 140.f, curPosition.z);
					} else {
						return new Vector3(curPosition.x + 30f, 140.f, curPosition.z);
					}
				} else {
					return new Vector3(curPosition.x + 30f, 140.f, curPosition.z);
				}
			case Siege_Weapon:
				return new Vector3(curPosition.x, 200.f, curPosition.z);
			default: return null;
		}
	}
}
