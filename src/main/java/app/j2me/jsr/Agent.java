/*
 * Simulates one moving agent in 16.16 fixed point, where the top 8 bits of the integer part of an
 * angle index a 256-step turn. update picks turn flags from a target point and whether the agent
 * is stuck, then calls step, which applies any timed command, adjusts speed, eases velocity toward
 * the heading and moves the position. collideWith and collideWithPoint change velocity and
 * position after step has moved the agent. writeTo and readFrom pack a subset of state into 8
 * bytes, and compareTo ranks agents by order and then by progress.
 */
package app.j2me.jsr;

import unnamed.ByteCodec;
import unnamed.FixedMath;
import unnamed.Indexer;
import unnamed.Vector2;

// 实体类，管理移动、转向、碰撞与序列化
public final class Agent implements Indexer {

    /**
     * Shared by all instances: entry i is the offset of length 1.5 at heading i, used to place an
     * overlapping agent exactly 1.5 away from what it hit.
     */
    private static final Vector2[] dirTable;
    static {
        // 预计算 256 个方向、长度为 1.5（16.16 定点）的向量
        dirTable = new Vector2[256];
        for (int i = 0; i < 256; i++)
            dirTable[i] = new Vector2(
                FixedMath.multiply(98304, FixedMath.sin(i)),
                FixedMath.multiply(98304, FixedMath.cos(i)));
    }

    // 实体实例
    public final int id;
    public final Vector2 pos = new Vector2();
    public int angle;
    /**
     * Position before the last step; update compares it with pos to detect a stuck agent.
     */
    private Vector2 lastPos = new Vector2();
    public int lastTileX = -1, lastTileY = -1;
    public boolean onScreen = false;
    public int lane = 0, targetIndex = -1, boostTime = 0, section = -1;
    public int sectionFrames = 0;
    public boolean pastStart = false;
    public int laps = 0, progress = 0, place = 0;
    public int order = -1;
    public transient int effect = 0;  // 瞬态运行时状态
    public transient int events = 0;
    public int pickUps = 0;
    public final Vector2 velocity = new Vector2();
    public int speed = 0;
    private int reverseTimer = 0;
    private boolean clockwise = true;
    public int spriteId;
    private int acceleration, turnSlowdown, steerGain, mass, topSpeed, reverseSpeed, turnTopSpeed;
    private int distanceThreshold, angleThreshold, leftAngleThreshold;
    /**
     * step divides the gap between the desired and current velocity by this, so at 5.0 velocity
     * closes one fifth of the gap per frame.
     */
    private int gain = 327680, accelCur;  // 速度响应除数默认值 5.0
    private int damping = 58982, boostDamping = 62259;  // 阻尼系数
    private int throttle, steerDir;
    private final Vector2 scratch = new Vector2();
    /**
     * cmdTimer counts down in step and clears the command at zero; a command set with 0 frames is
     * never counted down and stays until replaced.
     */
    private int cmdType = 0, cmdTimer = 0, cmdValue = 0;
    public int cmdEffect = 0;

    public Agent(int id) {
        this.id = id;
        setThresholds(65536, 4);
    }

    // 从字节数据读取运动参数
    public final Agent configure(int bodySpriteId, byte[] data) {
        spriteId = bodySpriteId;
        // Each byte is shifted left by 12, i.e. divided by 16 in 16.16, so a byte of 16 gives
        // 65536 (1.0). Bytes 3 and 5 are read signed, so mass stays a raw integer and reverseSpeed
        // can be negative.
        acceleration = (data[0] & 255) << 12;
        turnSlowdown = (data[1] & 255) << 12;
        steerGain = (data[2] & 255) << 12;
        mass = data[3];
        topSpeed = (data[4] & 255) << 12;
        reverseSpeed = data[5] << 12;
        turnTopSpeed = (data[6] & 255) << 12;
        return this;
    }

    public final void setThresholds(int a, int b) {
        distanceThreshold = a; angleThreshold = b;
        // Left turns are decided on the upper half of the 0..255 difference, so the left bound
        // mirrors the right one: b = 4 gives 252.
        leftAngleThreshold = 256 - b;
    }

    // 朝目标移动：计算目标角度偏差 → 决定左右转 → 调用 step
    public final void update(Vector2 target, int lineDistance) {
        boolean left = false, right = false;
        if (lineDistance > distanceThreshold) {
            scratch.setDifference(target, pos);
            scratch.set(scratch.x, -scratch.y);
            // 计算目标相对角度（0~255），偏离超过阈值时决定转向方向
            int dir = scratch.angle() - (angle >> 16) - 64 & 255;
            if (dir < 128) {
                if (dir > angleThreshold) right = true;
            } else if (dir < leftAngleThreshold) left = true;
        }
        // 卡住检测：位置未变化 → 切换转向方向并持续 8 帧
        if (pos.equalTo(lastPos)) {
            // Not having moved since the last step starts 8 frames of braking, steering the other
            // way each time it happens.
            reverseTimer = 8;
            clockwise = !clockwise;
        }
        if (reverseTimer > 0) {
            --reverseTimer;
            if (clockwise) {
                if (!left && !right) step(false, true, true, false);
                else step(false, true, right, left);
            } else {
                if (!left && !right) step(false, true, false, true);
                else step(false, true, left, right);
            }
        } else step(true, false, left, right);
    }

    // 单步物理模拟：加速/转向/阻尼/位移
    // 参数: accelerate/brake 决定前进或后退，left/right 决定转向方向
    public final void step(boolean accelerate, boolean brake, boolean left, boolean right) {
        // 命令过期 → 清零
        if (cmdTimer > 0) {
            --cmdTimer;
            if (cmdTimer == 0) { cmdType = 0; cmdValue = 0; cmdEffect = 0; }
        }
        // 从基础值开始，再由特殊命令覆盖
        int accel = acceleration;
        int maxSpeed = topSpeed;
        accelCur = gain;
        steerDir = (right ? 1 : 0) - (left ? 1 : 0);
        // 特殊命令修改本帧行为
        switch (cmdType) {
            case 1: // 冲刺：双倍加速并提高速度上限
                accel = 2 * acceleration;
                maxSpeed = 524288;
                break;
            case 2: // 定身：停止直线推进
                accelerate = false;
                break;
            case 3: // 转向锁定：速度几乎保持原方向，转向方向保持不变
                accelCur = 0x2000000;
                // The first nonzero steer is stored doubled, so steerDir 1 becomes cmdValue 2 and
                // later frames turn at twice the rate in the same direction.
                if (cmdValue != 0) steerDir = cmdValue;
                else if (steerDir != 0) cmdValue = steerDir << 1;
                break;
            default:
        }
        throttle = (accelerate ? 1 : 0) - (brake ? 1 : 0);
        // While steering without a dash or boostTime above 1, turning caps speed: above
        // turnTopSpeed it is divided by turnSlowdown rather than clamped, otherwise it is
        // accelerated at the base rate and clamped.
        if (steerDir != 0 && cmdType != 1 && boostTime <= 1) {
            if (speed > turnTopSpeed) speed = FixedMath.divide(speed, turnSlowdown);
            else {
                speed += throttle * acceleration;
                speed = FixedMath.min(FixedMath.max(speed, reverseSpeed), turnTopSpeed);
            }
        } else {
            speed += throttle * accel;
            speed = FixedMath.min(FixedMath.max(speed, reverseSpeed), maxSpeed);
        }
        // The angle is shifted right by 16 to get the 0..255 table index; velocity moves toward
        // heading times speed by a 1/accelCur share of the gap.
        velocity.x += FixedMath.divide(FixedMath.multiply(FixedMath.cos(angle >> 16), speed) - velocity.x, accelCur);
        velocity.y += FixedMath.divide(FixedMath.multiply(FixedMath.sin(angle >> 16), speed) - velocity.y, accelCur);
        if (steerDir != 0) {
            // 阶段 > 1 时转向幅度减半
            if (boostTime > 1) angle += steerDir * (FixedMath.multiply(steerGain, speed) >> 1);
            else angle += steerDir * FixedMath.multiply(steerGain, speed);
        }
        // 阻尼：阶段 < 2 与其余阶段使用不同系数
        if (boostTime < 2) speed = FixedMath.multiply(speed, damping);
        else speed = FixedMath.multiply(speed, boostDamping);
        // Speeds under half the acceleration snap to zero so damping cannot leave the agent
        // creeping forever.
        if (FixedMath.abs(speed) < acceleration / 2) speed = 0;
        lastPos.set(pos);
        // Only one eighth of the velocity is added to the position each step.
        pos.x += velocity.x >> 3;
        pos.y += velocity.y >> 3;
    }

    public final void setCommand(int type, int frames, int effect) {
        cmdType = type;
        cmdTimer = frames;
        // Cleared so a new steering lock takes the next nonzero steer direction.
        cmdValue = 0;
        cmdEffect = effect;
    }

    public final int writeTo(byte[] buf, int offset) {
        // Layout of the 8 bytes: x and y with their low 8 bits dropped, the heading index, then
        // three bytes that each hold two 4-bit values. Place, boostTime and the speed integer go
        // in the high nibbles.
        ByteCodec.putShort(buf, offset, pos.x >> 8); offset += 2;
        ByteCodec.putShort(buf, offset, pos.y >> 8); offset += 2;
        buf[offset++] = (byte) (angle >> 16);
        buf[offset++] = (byte) (place << 4 | laps & 15);
        buf[offset++] = (byte) (boostTime << 4 | effect & 15);
        buf[offset++] = (byte) (speed >> 16 << 4 | events & 15);
        return offset;
    }

    public final int readFrom(byte[] buf, int offset) {
        pos.x = ByteCodec.getShort(buf, offset) << 8; offset += 2;
        pos.y = ByteCodec.getShort(buf, offset) << 8; offset += 2;
        angle = (buf[offset++] & 255) << 16;
        place = (buf[offset] & 240) >> 4;
        laps = buf[offset++] & 15;
        boostTime = (buf[offset] & 240) >> 4;
        effect = buf[offset++] & 15;
        events = buf[offset] & 15;
        // Only the integer part of speed comes back; the signed byte shifted right by 4 keeps a
        // negative speed negative.
        speed = buf[offset++] >> 4 << 16;
        return offset;
    }

    public final void setPosition(Vector2 vec) {
        pos.set(vec);
        lastPos.set(vec);
        // lastPos is offset from pos so the next update does not take the agent to be stuck.
        lastPos.add(1, 1);
        velocity.set(0, 0);
        lastTileX = -1; lastTileY = -1;
        sectionFrames = 0;
    }

    // 复位实体到初始状态：保留 ID，清除运行时数据
    public final void reset(Vector2 start, int initAngle, int groupId, int startPlace) {
        setPosition(start); angle = initAngle; lane = groupId; place = startPlace;
        targetIndex = -1; boostTime = 0; section = -1; pastStart = false;
        laps = 0; progress = 0; order = -1; effect = 0; events = 0;
        pickUps = 0; speed = 0; reverseTimer = 0; clockwise = false;
        cmdType = 0; cmdTimer = 0; cmdValue = 0; cmdEffect = 0;
    }

    public final void setBoostDamping(int d) { boostDamping = d; }
    public final void setGains(int g, int m) { gain = g; damping = m; }

    public final boolean collideWith(Agent other) {
        scratch.setDifference(pos, other.pos);
        // The normalised difference points from the other agent to this one. Impulse is applied
        // only when the relative velocity along it is zero or negative, i.e. they are closing, and
        // it is shared in inverse proportion to mass.
        int dist = FixedMath.approxMagnitude(0, 0, scratch.x, scratch.y);
        if (dist < 98304) { // 碰撞距离阈值 1.5（16.16 定点）
            if (dist > 0) {
                scratch.divide(dist);
                int dot = velocity.dot(scratch) - other.velocity.dot(scratch);
                if (dot <= 0) {
                    int push = dot * 3 / (mass + other.mass);
                    scratch.scale(push);
                    velocity.subtract(other.mass * scratch.x, other.mass * scratch.y);
                    other.velocity.add(mass * scratch.x, mass * scratch.y);
                }
            }
            scratch.setDifference(pos, other.pos);
            // Overlap is resolved by moving only this agent, to exactly 1.5 from the other along
            // their current bearing.
            pos.setSum(other.pos, dirTable[scratch.angle() & 255]);
            return true;
        }
        return false;
    }

    // 与固定点碰撞：pointMass > 0 时以 pointMass 作为对方质量反弹并推开
    public final boolean collideWithPoint(Vector2 target, int pointMass) {
        scratch.setDifference(pos, target);
        int dist = FixedMath.approxMagnitude(0, 0, scratch.x, scratch.y);
        if (dist < 98304) {
            // With a pointMass of zero or less the overlap is only reported; neither velocity nor
            // position changes.
            if (pointMass > 0) {
                if (dist > 0) {
                    scratch.divide(dist);
                    int dot = velocity.dot(scratch);
                    if (dot <= 0) {
                        int push = dot * 3 / (mass + pointMass);
                        scratch.scale(push);
                        velocity.subtract(pointMass * scratch.x, pointMass * scratch.y);
                    }
                }
                scratch.setDifference(pos, target);
                pos.setSum(target, dirTable[scratch.angle() & 255]);
            }
            return true;
        }
        return false;
    }

    // 排序：有order的按order比较；无order的排后面；都无order按score降序
    public final int compareTo(Object other) {
        Agent that = (Agent) other;
        if (that.order >= 0) {
            // Agents with an order come first, ascending by order. Without one on either side,
            // higher progress sorts first.
            if (order >= 0) return order - that.order;
            return 1;
        }
        if (order >= 0) return -1;
        return that.progress - progress;
    }
}
