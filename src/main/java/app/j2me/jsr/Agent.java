package app.j2me.jsr;

import unnamed.ByteCodec;
import unnamed.FixedMath;
import unnamed.Indexer;
import unnamed.Vector2;

// 实体类，管理移动、转向、碰撞与序列化
public final class Agent implements Indexer {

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
    private Vector2 lastPos = new Vector2();
    public int targetId = -1, prevTargetId = -1;
    public boolean turning = false;
    public int group = 0, hitId = -1, stage = 0, sourceId = -1;
    public int steps = 0;
    public boolean flagged = false;
    public int ctrlLow = 0, score = 0, kind = 0;
    public int order = -1;
    public transient int stateA = 0;  // 瞬态运行时状态
    public transient int stateB = 0;
    public int counter = 0;
    public final Vector2 velocity = new Vector2();
    public int angVel = 0;
    private int timer = 0;
    private boolean clockwise = true;
    public int sizeParam;
    private int baseSpeed, limitA, steerGain, mass, baseAccel, decelLimit, limitB;
    private int threshLow, threshHigh, threshInv;
    private int gain = 327680, accelCur;  // 速度响应除数默认值 5.0
    private int damp1 = 58982, damp2 = 62259;  // 阻尼系数
    private int turnDir, steerDir;
    private final Vector2 scratch = new Vector2();
    private int cmdType = 0, cmdTimer = 0, cmdValue = 0;
    public int cmdArg = 0;

    public Agent(int id) {
        this.id = id;
        setThresholds(65536, 4);
    }

    // 从字节数据读取运动参数
    public final Agent configure(int turnFactor, byte[] data) {
        sizeParam = turnFactor;
        baseSpeed = (data[0] & 255) << 12;
        limitA = (data[1] & 255) << 12;
        steerGain = (data[2] & 255) << 12;
        mass = data[3];
        baseAccel = (data[4] & 255) << 12;
        decelLimit = data[5] << 12;
        limitB = (data[6] & 255) << 12;
        return this;
    }

    public final void setThresholds(int a, int b) {
        threshLow = a; threshHigh = b;
        threshInv = 256 - b;
    }

    // 朝目标移动：计算目标角度偏差 → 决定左右转 → 调用 step
    public final void update(Vector2 target, int goalAngle) {
        boolean left = false, right = false;
        if (goalAngle > threshLow) {
            scratch.setDifference(target, pos);
            scratch.set(scratch.x, -scratch.y);
            // 计算目标相对角度（0~255），偏离超过阈值时决定转向方向
            int dir = scratch.angle() - (angle >> 16) - 64 & 255;
            if (dir < 128) {
                if (dir > threshHigh) right = true;
            } else if (dir < threshInv) left = true;
        }
        // 卡住检测：位置未变化 → 切换转向方向并持续 8 帧
        if (pos.equalTo(lastPos)) {
            timer = 8;
            clockwise = !clockwise;
        }
        if (timer > 0) {
            --timer;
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
    // 参数: thrust/turnLeft 决定前进或后退，turnRight/boost 决定转向方向
    public final void step(boolean thrust, boolean turnLeft, boolean turnRight, boolean boost) {
        // 命令过期 → 清零
        if (cmdTimer > 0) {
            --cmdTimer;
            if (cmdTimer == 0) { cmdType = 0; cmdValue = 0; cmdArg = 0; }
        }
        // 从基础值开始，再由特殊命令覆盖
        int speed = baseSpeed;
        int maxSpeed = baseAccel;
        accelCur = gain;
        steerDir = (boost ? 1 : 0) - (turnRight ? 1 : 0);
        // 特殊命令修改本帧行为
        switch (cmdType) {
            case 1: // 冲刺：双倍加速并提高速度上限
                speed = 2 * baseSpeed;
                maxSpeed = 524288;
                break;
            case 2: // 定身：停止直线推进
                thrust = false;
                break;
            case 3: // 转向锁定：速度几乎保持原方向，转向方向保持不变
                accelCur = 0x2000000;
                if (cmdValue != 0) steerDir = cmdValue;
                else if (steerDir != 0) cmdValue = steerDir << 1;
                break;
            default:
        }
        turnDir = (thrust ? 1 : 0) - (turnLeft ? 1 : 0);
        if (steerDir != 0 && cmdType != 1 && stage <= 1) {
            if (angVel > limitB) angVel = FixedMath.divide(angVel, limitA);
            else {
                angVel += turnDir * baseSpeed;
                angVel = FixedMath.min(FixedMath.max(angVel, decelLimit), limitB);
            }
        } else {
            angVel += turnDir * speed;
            angVel = FixedMath.min(FixedMath.max(angVel, decelLimit), maxSpeed);
        }
        velocity.x += FixedMath.divide(FixedMath.multiply(FixedMath.cos(angle >> 16), angVel) - velocity.x, accelCur);
        velocity.y += FixedMath.divide(FixedMath.multiply(FixedMath.sin(angle >> 16), angVel) - velocity.y, accelCur);
        if (steerDir != 0) {
            // 阶段 > 1 时转向幅度减半
            if (stage > 1) angle += steerDir * (FixedMath.multiply(steerGain, angVel) >> 1);
            else angle += steerDir * FixedMath.multiply(steerGain, angVel);
        }
        // 阻尼：阶段 < 2 与其余阶段使用不同系数
        if (stage < 2) angVel = FixedMath.multiply(angVel, damp1);
        else angVel = FixedMath.multiply(angVel, damp2);
        if (FixedMath.abs(angVel) < baseSpeed / 2) angVel = 0;
        lastPos.set(pos);
        pos.x += velocity.x >> 3;
        pos.y += velocity.y >> 3;
    }

    public final void setCommand(int type, int arg2, int arg3) {
        cmdType = type;
        cmdTimer = arg2;
        cmdValue = 0;
        cmdArg = arg3;
    }

    public final int writeTo(byte[] buf, int offset) {
        ByteCodec.putShort(buf, offset, pos.x >> 8); offset += 2;
        ByteCodec.putShort(buf, offset, pos.y >> 8); offset += 2;
        buf[offset++] = (byte) (angle >> 16);
        buf[offset++] = (byte) (kind << 4 | ctrlLow & 15);
        buf[offset++] = (byte) (stage << 4 | stateA & 15);
        buf[offset++] = (byte) (angVel >> 16 << 4 | stateB & 15);
        return offset;
    }

    public final int readFrom(byte[] buf, int offset) {
        pos.x = ByteCodec.getShort(buf, offset) << 8; offset += 2;
        pos.y = ByteCodec.getShort(buf, offset) << 8; offset += 2;
        angle = (buf[offset++] & 255) << 16;
        kind = (buf[offset] & 240) >> 4;
        ctrlLow = buf[offset++] & 15;
        stage = (buf[offset] & 240) >> 4;
        stateA = buf[offset++] & 15;
        stateB = buf[offset] & 15;
        angVel = buf[offset++] >> 4 << 16;
        return offset;
    }

    public final void setPosition(Vector2 vec) {
        pos.set(vec);
        lastPos.set(vec);
        lastPos.add(1, 1);
        velocity.set(0, 0);
        targetId = -1; prevTargetId = -1;
        steps = 0;
    }

    // 复位实体到初始状态：保留 ID，清除运行时数据
    public final void reset(Vector2 start, int initAngle, int groupId, int type) {
        setPosition(start); angle = initAngle; group = groupId; kind = type;
        hitId = -1; stage = 0; sourceId = -1; flagged = false;
        ctrlLow = 0; score = 0; order = -1; stateA = 0; stateB = 0;
        counter = 0; angVel = 0; timer = 0; clockwise = false;
        cmdType = 0; cmdTimer = 0; cmdValue = 0; cmdArg = 0;
    }

    public final void setDamping(int d) { damp2 = d; }
    public final void setGains(int g, int m) { gain = g; damp1 = m; }

    public final boolean collideWith(Agent other) {
        scratch.setDifference(pos, other.pos);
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
            pos.setSum(other.pos, dirTable[scratch.angle() & 255]);
            return true;
        }
        return false;
    }

    // 与固定点碰撞：power > 0 时以 power 作为对方质量反弹并推开
    public final boolean tryAttack(Vector2 target, int power) {
        scratch.setDifference(pos, target);
        int dist = FixedMath.approxMagnitude(0, 0, scratch.x, scratch.y);
        if (dist < 98304) {
            if (power > 0) {
                if (dist > 0) {
                    scratch.divide(dist);
                    int dot = velocity.dot(scratch);
                    if (dot <= 0) {
                        int push = dot * 3 / (mass + power);
                        scratch.scale(push);
                        velocity.subtract(power * scratch.x, power * scratch.y);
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
    public final int indexOf(Object other) {
        Agent other2 = (Agent) other;
        if (other2.order >= 0) {
            if (order >= 0) return order - other2.order;
            return 1;
        }
        if (order >= 0) return -1;
        return other2.score - score;
    }
}
