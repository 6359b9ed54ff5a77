/*
 * Holds a candidate point with its id, level and squared length, and sorts candidates ascending by
 * that squared length. setState computes it from x and y, while setStateWithDist takes a
 * precomputed value.
 */
package app.j2me.jsr;

import unnamed.FixedMath;
import unnamed.Indexer;

// 候选条目，实现 Indexer 接口按距离平方排序
public final class Entry implements Indexer {
    public int x, y, distSq, id, level;
    public boolean active;
    public int gridX, gridY;

    public final void setState(int id, int x, int y, int level) {
        this.id = id; this.x = x; this.y = y;
        // 计算 x²+y² 作为距离平方（FIX 格式）
        this.distSq = FixedMath.multiply(x, x) + FixedMath.multiply(y, y);
        this.level = level;
    }

    public final void setStateWithDist(int id, int x, int y, int distSq, int level) {
        this.id = id; this.x = x; this.y = y;
        this.distSq = distSq;
        this.level = level;
    }

    /**
     * active, gridX and gridY are not copied and keep the values of this entry.
     */
    public final void copyFrom(Entry src) {
        this.id = src.id; this.x = src.x; this.y = src.y;
        this.distSq = src.distSq; this.level = src.level;
    }

    // 按距离平方排序
    public final int compareTo(Object other) {
        return distSq - ((Entry) other).distSq;
    }
}
