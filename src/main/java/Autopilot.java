import javax.microedition.lcdui.Canvas;

/**
 * AI driver for vehicles controlled by computer.
 */
public final class Autopilot {

	// State constants
	public final static int TRACKING = 2;

	/**
	 * Creates autopilot for vehicle.
	 * @param vehicle vehicle to control
	 */
	public Autopilot(Vehicle vehicle) {
		host = vehicle;
		initialized = false;
		if (host.hasTag("o")) {
			range = 28;
			spread = 50;
			limit = 2;
		} else if (host.hasTag("t")) {
			range = 35;
			limit = 1;
			setState(1);
		} else if (host.hasTag("g")) {
			range = 35;
			spread = 60;
			limit = 1;
			setState(1);
		} else if (host.hasTag("b")) {
			range = 35;
			limit = 3;
			setState(1);
		}
	}

	/** Returns current state. */
	public int getState() {
		return state;
	}

	/** Sets current state. */
	public void setState(int current) {
		previousState = state;
		state = current;
		if (state == 101) {
			// The downward power is 800 << 12 in fixed point; timer holds the Z where the fall
			// began so the landing distance can be measured from it.
			power = 800 << 12;
			timer = host.getY();
			// Stores the pattern we fell from, so finding the same pattern again is not taken as a
			// landing.
			lockedPattern = pattern;
			active = false;
		} else if (state == 102) {
			power = 800 << 12;
			phase = 0;
			timer = host.getY();
			active = false;
		} else if (state == 4) {
			// The allowed X band narrows by how far the host sits below the pattern's top edge,
			// with a margin of 5 on each side.
			maxX = pattern[0] + pattern[2] - (host.getY() - pattern[1]) - 5;
			minX = pattern[0] + (host.getY() - pattern[1]) + 5;
			// The left limit never goes below 1.
			if (minX < 1) {
				minX = 1;
			}
			host.setFacing(8192);
		} else if (state == 5) {
			minX = host.getX();
			maxX = pattern[0] + pattern[2] - (host.getY() - pattern[1]) - 5;
		} else if (state == 50) {
			timer = 500;
			host.frameIndex = 1;
			phase = 0;
		} else if (state == 51) {
			timer = 500;
			host.frameIndex = 0;
		}
	}

	/** Sets current road pattern. */
	public void setPattern(short[] roadPattern) {
		pattern = roadPattern;
	}

	/**
	 * Prevents vehicle from crossing road boundary.
	 */
	public void adjust() {
		// No clamping while inactive, such as during a jump, or when the host is unbounded.
		if (!active || host.grabbing) {
			return;
		}
		int outOfTrack = 0;
		// Inside background horizontally?
		int x = host.getX();
		if (x < Background.bounds[0]) {
			host.setPosX(Background.bounds[0]);
			outOfTrack = 1;
		} else if (x > Background.bounds[0] + Background.bounds[2]) {
			host.setPosX(Background.bounds[0] + Background.bounds[2]);
			outOfTrack = 1;
		}
		// Inside track vertically?
		int y = host.getY();
		int minZ = pattern[1];
		int maxZ = minZ + pattern[3];
		if (y < minZ) {
			host.setPosY(minZ);
			outOfTrack = 1;
		} else if (y > maxZ) {
			host.setPosY(maxZ);
			outOfTrack = 1;
		}
		// Adjust vehicle offset
		int k = host.getPlatformOffset(pattern);
		if (k != 0) {
			host.setPosX(host.getX() + k);
			outOfTrack = 1;
		}
		// An "o" vehicle pushed back on track while it has a target goes back to tracking.
		if (outOfTrack != 0 && host.overlayImage != null && host.hasTag("o")) {
			setState(2);
		}
	}

	/** Ends steering states 4 and 5; leaves state 7 for tracking. */
	public boolean handleInput(Vehicle vehicle) {
		if (state == 4 || state == 5) {
			int direction = host.isFacingRight() ? 8192 : 0;
			host.setFacing(direction);
			return true;
		} else if (state == 7) {
			setState(2);
		}
		return false;
	}

	/**
	 * Returns pseudo-random number in the range of [0..99].
	 * @return number in range of [0..99].
	 */
	public int randomPercent() {
		return ((Math.abs(Radar.random.nextInt())) % 100);
	}

	/** Updates the automatic jump sequences. */
	public void update(int deltaTime, Radar radar) {
		if (state == -1) {
			if (host.getState() == 8) {
				setState(100);
				// setState(100) does not set timer or power, so they are set right after it; power
				// is made negative so the first part of the jump moves upward.
				timer = host.getY();
				power = 800 << 12;
				power = -power;
				phase = 960 << 12;
				active = false;
				foundPattern = null;
				int x = host.getX();
				// Scans ahead in steps of 24 for the next road pattern, moving the host to each
				// probe point; the scan stops at the first pattern found or at the background
				// edge.
				int scan = x;
				if (host.isFacingRight()) {
					int limitX = Background.bounds[2];
					while (true) {
						scan+= 24;
						host.setPosX(scan);
						foundPattern = radar.enterLevelFor(host);
						if (foundPattern != null) {
							break;
						} else if (scan >= limitX) {
							break;
						}
					}
				} else {
					int limitX = 0;
					while (true) {
						scan-= 24;
						host.setPosX(scan);
						foundPattern = radar.enterLevelFor(host);
						if (foundPattern != null) {
							break;
						} else if (scan < limitX) {
							break;
						}
					}
				}
				// The probe moved the host, so the real X is put back and the radar is asked again
				// at that position.
				host.setPosX(x);
				radar.enterLevelFor(host);
			}
		} else if (state == 100) {
			// Once the host has dropped back to its take-off Z, it looks for a road under it,
			// trying a spot 20 further on in the facing direction if nothing is found.
			if (host.getY() > timer) {
				host.setPosY(timer);
				short[] roadPattern = radar.enterLevelFor(host);
				if (roadPattern == null) {
					int offset = 20;
					if (!host.isFacingRight()) {
						offset = -offset;
					}
					host.setPosX(host.getX() + offset);
					roadPattern = radar.enterLevelFor(host);
					// Only the probe is offset; the host keeps its X.
					host.setPosX(host.getX() - offset);
				}
				if (roadPattern == null) {
					// No road under the host, so it keeps falling in state 101.
					setState(101);
					host.setState(0);
				} else {
					host.setState(0);
					setState(-1);
					active = true;
				}
			} else {
				applyJump(deltaTime, true);
			}
		} else if (state == 102) {
			if (host.getY() > timer + 50) {
				// Large distance passed on when the host fell more than 50 past its start without
				// landing.
				host.takeHit(9999999, null, 0, radar, false);
				setState(103);
			} else {
				applyJump(deltaTime, true);
			}
		} else if (state == 101) {
			short[] roadPattern = radar.enterLevelFor(host);
			// A landing counts only on a road pattern other than the one left behind.
			boolean completed = (roadPattern != null
					&& roadPattern != lockedPattern);
			// The fall goes on until a new pattern is found or Z passes Background.limitY.
			if (!completed && host.getY() <= Background.limitY) {
				applyJump(deltaTime, true);
			} else {
				setState(-1);
				if (completed) {
					// Landing on the pattern found by the take-off scan is treated as a planned
					// jump and passes no fall distance on.
					if (roadPattern != foundPattern) {
						int dist = host.getY() - timer;
						// Drops of 15 or less go unreported.
						if (dist > 15) {
							host.takeHit(dist, null, 0, radar, false);
						}
					}
					active = true;
				} else {
					host.takeHit(9999999, null, 0, radar, false);
				}
			}
		}
	}

	/** Updates autopilot. */
	public void tick(int deltaTime,
			Radar radar, Vehicle vehicle) {
		// A hit host (6) only ticks with no key, and a dead one (7) only fades out; neither
		// reaches the state machine.
		if (host.getState() == 6) {
			host.tick(Integer.MIN_VALUE, deltaTime, radar);
			return;
		} else if (host.getState() == 7) {
			fadeOut(deltaTime);
			return;
		}
		switch (state) {
			case 0: {
				// Decrease wait timer
				timer-= deltaTime;
				if (timer < 0) {
					// A random strike before tracking starts again in state 1.
					if (randomPercent() > 50) {
						strike(vehicle, deltaTime, radar);
					}
					setState(1);
				}
				break;
			}
			case 1: {
				// First find player
				if (trackTarget(vehicle, deltaTime, radar)) {
					setState(TRACKING);
					if (randomPercent() > 50) {
						strike(vehicle, deltaTime, radar);
					}
				}
				break;
			}
			case TRACKING: {
				if (host.getState() == 2
						|| host.getState() == 3
						|| host.getState() == 4) {
					return; // Ignore signal
				}
				// Check if AI need to track player
				if (isAligned(vehicle)) {
					if (host.actionTimer > 0) {
						host.tick(Integer.MIN_VALUE, deltaTime, radar);
						return;
					}
					// The host strikes until strikeCount reaches limit, then resets the count and
					// either pauses or waits; strikeCount starts at 10, so the first aligned check
					// skips straight to that choice.
					if (strikeCount < limit) {
						strike(vehicle, deltaTime, radar);
					} else {
						strikeCount = 0;
						if (randomPercent() > 50) {
							beginPause(radar);
						} else {
							startWait();
						}
					}
				} else {
					setState(1);
					if (randomPercent() > 50) {
						startWait();
					}
					return;
				}
				break;
			}
			case 3: {
				// Decrease pause timer
				timer-= deltaTime;
				if (timer < 0) {
					setState(1);
				}
				break;
			}
			case 4: {
				steer(deltaTime, vehicle, radar);
				break;
			}
			case 5: {
				steer(deltaTime, vehicle, radar);
				break;
			}
			case 6: {
				if (host.getState() == 4
						|| host.driftSpeed != 0) {
					host.tick(Integer.MIN_VALUE, deltaTime, radar);
					return;
				} else if (isFarFrom(vehicle)) {
					strike(vehicle, deltaTime, radar);
					setState(TRACKING);
					return;
				} else if (host.actionTimer > 0) {
					host.tick(Integer.MIN_VALUE, deltaTime, radar);
					return;
				}
				shoot(deltaTime, radar);
				break;
			}
			case 7: {
				if (steerToTarget(vehicle, deltaTime, radar)) {
					setState(6);
				}
				break;
			}
			case 8: {
				if (isOnTrack(vehicle)) {
					if (host.overlayImage != null) {
						if (isFarFrom(vehicle)) {
							setState(TRACKING);
						} else {
							setState(6);
						}
					} else {
						setState(TRACKING);
					}
				}
				break;
			}
			case 50: {
				timer-= deltaTime;
				if (timer <= 0) {
					// Blinks host.frameIndex 0, 1, 0 every 500 ms, then raises it every 250 ms;
					// reaching 2 ends the sequence.
					switch (phase) {
						default:
							host.frameIndex++;
							timer = 250;
							break;
						case 0:
							host.frameIndex = 0;
							phase = 1;
							timer = 500;
							break;
						case 1:
							host.frameIndex = 1;
							phase = 2;
							timer = 500;
							break;
						case 2:
							host.frameIndex = 0;
							phase = 3;
							timer = 500;
							break;
					}
					if (host.frameIndex == 2) {
						setState(-1);
						return;
					}
				}
				break;
			}
			case 51: {
				timer-= deltaTime;
				if (timer <= 0) {
					// Lowers host.frameIndex to 0, raises it to 2, holds for 1000 ms, then lowers it
					// once and starts over.
					switch (phase) {
						default:
							break;
						case 0:
							host.frameIndex--;
							if (host.frameIndex < 0) {
								host.frameIndex = 0;
								phase = 1;
							}
							timer = 500;
							break;
						case 1:
							host.frameIndex++;
							timer = 500;
							if (host.frameIndex >= 3) {
								host.frameIndex = 2;
								phase = 3;
								timer = 1000;
							}
							break;
						case 3:
							host.frameIndex--;
							phase = 0;
							timer = 500;
							break;
					}
				}
				break;
			}
			case 101: {
				short[] roadPattern = radar.enterLevelFor(host);
				boolean completed = (roadPattern != null
					&& roadPattern != lockedPattern);
				if (!completed && host.getY() <= Background.limitY) {
					applyJump(deltaTime, true);
				} else {
					setState(-1);
					if (completed) {
						int dist = host.getY() - timer;
						host.takeHit(dist, null, 0, radar, false);
						active = true;
					} else {
						host.takeHit(99999, null, 0, radar, false);
					}
				}
				break;
			}
		}
	}

	/**
	 * Strikes toward the vehicle and counts the strike.
	 * @param vehicle vehicle to strike
	 * @param deltaTime time delta
	 * @param radar road pattern locator
	 */
	private void strike(Vehicle vehicle,
			int deltaTime, Radar radar) {
		// Strikes right (key 3) when the vehicle is at or right of the host, else left (key 1).
		int code = (vehicle.getX() >= host.getX() ? Canvas.KEY_NUM3 : Canvas.KEY_NUM1);
		host.tick(code, deltaTime, radar);
		strikeCount++;
	}

	/**
	 * Throws the overlay the way the host faces (key 9 right, key 7 left).
	 * @param deltaTime time delta
	 * @param radar road pattern locator
	 */
	private void shoot(int deltaTime, Radar radar) {
		int code = (host.isFacingRight() ? Canvas.KEY_NUM9 : Canvas.KEY_NUM7);
		host.tick(code, deltaTime, radar);
	}

	/**
	 * Moves the host along its jump or fall.
	 * @param deltaTime time delta
	 * @param adjustPower true to accelerate the power
	 */
	private void applyJump(int deltaTime, boolean adjustPower) {
		// Vehicle.divFixed and Vehicle.mulFixed work on fixed-point values; the divisor folds milliseconds
		// and a 64 << 10 scale into one step, so time comes out as a fraction of that unit.
		int time = Vehicle.divFixed(deltaTime << 16, (1000 * 64) << 10);
		int sign = (host.isFacingRight() ? 1 : -1);
		// Horizontal drift follows phase and points the way the host faces; phase is set to 960 <<
		// 12 when a jump starts.
		host.posX+= sign * Vehicle.mulFixed(phase, time);
		if (adjustPower) {
			// power only ever grows here, so a jump that starts with negative power rises, slows,
			// then falls back as power turns positive.
			power+= Vehicle.mulFixed(150 << 16, time);
		}
		host.posY+= Vehicle.mulFixed(power, time);
	}

	/** Drives within the steering limits until on track with the vehicle. */
	public void steer(int deltaTime, Vehicle vehicle, Radar radar) {
		if (host.isFacingRight()) {
			host.tick(Canvas.KEY_NUM6, deltaTime, radar);
			if (host.getX() > maxX) {
				host.setPosX(maxX);
				host.setFacing(8192);
			}
		} else {
			host.tick(Canvas.KEY_NUM4, deltaTime, radar);
			if (host.getX() < minX) {
				host.setPosX(minX);
				host.setFacing(0);
			}
		}
		if (isOnTrack(vehicle)) {
			setState(1);
		}
	}

	/** Checks if the vehicle is on the same road section and faced by this one. */
	public boolean isOnTrack(Vehicle vehicle) {
		// Only the same road pattern counts; then the host must face the vehicle, or have passed
		// it already.
		if (vehicle.controller.pattern == pattern) {
			return host.wasHit
				|| (vehicle.getX() <= host.getX()
					? !host.isFacingRight() : host.isFacingRight());
		}
		return false;
	}

	public void startWait() {
		// No waiting for "t" vehicles
		if (host.hasTag("t")) {
			return;
		}
		// The wait lasts 250 to 1499 ms; abs is taken after the remainder, so a negative random
		// value still gives a positive time.
		timer = Math.abs(Radar.random.nextInt() % 1250) + 250;
		host.setState(5);
		setState(0);
	}

	/**
	 * Counts down a dead host's displayTime and blinks it.
	 * @param deltaTime time delta
	 */
	private void fadeOut(int deltaTime) {
		if (!initialized) {
			// Set wait timer
			initialized = true;
			// Guards ("g") count 200 ms and only while at endFrame; others count 5000 ms
			// and blink in 500 ms steps.
			host.displayTime = (short) (host.hasTag("g") ? 200 : 5000);
		} else {
			if (host.hasTag("g")) {
				if (host.frameIndex == host.endFrame) {
					host.displayTime-= deltaTime;
				}
			} else {
				host.displayTime-= deltaTime;
				if (host.displayTime > 3000) {
					host.visible = true;
				} else if (host.displayTime > 2500) {
					host.visible = false;
				} else if (host.displayTime > 2000) {
					host.visible = true;
				} else if (host.displayTime > 1500) {
					host.visible = false;
				} else if (host.displayTime > 1000) {
					host.visible = true;
				} else if (host.displayTime > 500) {
					host.visible = false;
				} else if (host.displayTime > 0) {
					host.visible = true;
				}
				// When the count ends, the host is left hidden.
				if (host.displayTime < 0) {
					host.visible = false;
				}
			}
		}
	}

	/**
	 * Follows the vehicle.
	 * @param vehicle vehicle to track
	 * @param deltaTime time delta
	 * @param radar road pattern locator
	 * @return true when aligned
	 */
	private boolean steerToTarget(Vehicle vehicle,
			int deltaTime, Radar radar) {
		int x1 = vehicle.getX();
		int z1 = vehicle.getY();
		int x2 = host.getX();
		int z2 = host.getY();
		int relativeX = x1 - x2;
		int relativeZ = z1 - z2;
		int absRx = Math.abs(relativeX);
		int absRz = Math.abs(relativeZ);
		int code = 0;
		int direction = (x1 <= x2 ? 0 : 8192);
		host.setFacing(direction);
		// Too close in X: move apart sideways first; otherwise line up Z to within 4.
		if (absRx < spread) {
			code = (relativeX < 0 ? -4 : -3);
		} else if (absRz > 4) {
			code = (relativeZ < 0 ? -1 : -2);
		}
		// Aligned means at least spread apart in X and within 4 in Z; the host then turns to face
		// the vehicle.
		boolean aligned = (absRx < spread
			? false : !(absRz > 4));
		// Steer towards player
		if (aligned) {
			direction = (x1 <= x2 ? 8192 : 0);
			host.setFacing(direction);
		}
		// Move!
		if (!aligned) {
			host.tick(code, deltaTime, radar);
		}
		return aligned;
	}

	/**
	 * Follows the vehicle.
	 * @param vehicle vehicle to track
	 * @param deltaTime time delta
	 * @param radar road pattern locator
	 * @return true when aligned
	 */
	private boolean trackTarget(Vehicle vehicle,
			int deltaTime, Radar radar) {
		// Another pattern sends the host into steering state 4, yet this call still drives toward
		// the vehicle.
		if (vehicle.controller.pattern != pattern) {
			setState(4);
		}
		int x1 = vehicle.getX();
		int z1 = vehicle.getY();
		int x2 = host.getX();
		int z2 = host.getY();
		int relativeX = x1 - x2;
		int relativeZ = z1 - z2;
		int code = 0, absRx = Math.abs(relativeX);
		int absRz = Math.abs(relativeZ);
		int direction = (x1 <= x2 ? 8192 : 0);
		host.setFacing(direction);
		if (absRz > 4) {
			code = (relativeZ < 0 ? -1 : -2);
		} else {
			code = (relativeX < 0 ? -3 : -4);
		}
		host.tick(code, deltaTime, radar);
		// Aligned within range in X and 4 in Z.
		boolean aligned = !(absRx > range)
			&& !(absRz > 4);
		return aligned;
	}

	/**
	 * Checks if vehicle moved away from avatar, switching to
	 * track state, if true returned.
	 * @param vehicle avatar to avoid
	 * @return true when vehicle moved away from avatar
	 */
	private boolean isFarFrom(Vehicle vehicle) {
		int x1 = vehicle.getX();
		int x2 = host.getX();
		int z1 = vehicle.getY();
		int z2 = host.getY();
		int absRx = Math.abs(x1 - x2);
		int absRz = Math.abs(z1 - z2);
		// True when closer than spread in X or more than 4 apart in Z.
		return absRx < spread
			? true : absRz > 4;
	}

	/**
	 * Tests whether the vehicle is properly aligned with the avatar
	 * to charge.
	 * @param vehicle avatar to charge
	 * @return true when avatar aligned
	 */
	private boolean isAligned(Vehicle vehicle) {
		int x1 = vehicle.getX();
		int z1 = vehicle.getY();
		int x2 = host.getX();
		int z2 = host.getY();
		int relativeX = x1 - x2;
		int relativeZ = z1 - z2;
		int absRx = Math.abs(relativeX);
		int absRz = Math.abs(relativeZ);
		boolean aligned = (vehicle.controller.pattern == pattern
				&& !(absRx > range) && !(absRz > 4));
		return aligned;
	}

	private void beginPause(Radar radar) {
		setState(3);
		host.setState(0);
		if (host.hasTag("o")) {
			// For "o" the pause is 1000 ms plus a remainder that can be negative, giving 1 to 1999
			// ms.
			timer = Radar.random.nextInt() % 1000 + 1000;
		} else {
			timer = 1500;
		}
	}

	/** Vehicle AI state */
	public int state = -1;

	/** Previous vehicle AI state */
	private int previousState = -1;

	/** Autopilot state timer */
	public int timer;

	/** Vehicle state phase */
	private int phase;

	/** Acceleration power */
	private int power;

	/**	Road pattern when the jump started */
	private Object lockedPattern = null;

	/** Manual initialization flag for gates */
	private boolean initialized;

	/** Autopilot activation flag */
	public boolean active = true;

	// AI dependent constants
	private int range;
	private int limit;
	private int spread;

	/** Number of strikes since the last pause */
	private int strikeCount = 10;

	/** Left steering limit in curve */
	private int minX;

	/** Right steering limit in curve */
	private int maxX;

	/** Pattern of detected road section */
	private short[] foundPattern;

	/** Current road pattern */
	private short[] pattern;

	/** Vehicle which will be controlled */
	private Vehicle host;
}
