package app.j2me.jsr;

import unnamed.FixedMath;
import unnamed.Indexer;

// 候选条目，实现 Indexer 接口按距离平方排序
public final class Entry implements Indexer {
    public int x, y, distSq, id, level;
    public boolean active;
    public int gridX, gridY;

    public final void setState(int x, int y, int level, int id) {
        this.id = x; this.x = y; this.y = level;
        // 计算 x²+y² 作为距离平方（FIX 格式）
        this.distSq = FixedMath.multiply(y, y) + FixedMath.multiply(level, level);
        this.level = id;
    }

    public final void setStateWithDist(int x, int y, int distSq, int level, int id) {
        this.id = x; this.x = y; this.y = distSq;
        this.distSq = level;
        this.level = id;
    }

    public final void copyFrom(Entry src) {
        this.id = src.id; this.x = src.x; this.y = src.y;
        this.distSq = src.distSq; this.level = src.level;
    }

    // 按距离平方排序
    public final int indexOf(Object other) {
        return distSq - ((Entry) other).distSq;
    }
}
