/**
 * The stats of the hero or of a monster. The constructor, Player(int[]) and toArray share one
 * order of 34 values; positions 9, 16, 17, 24, 30 and 31 carry nothing that the game reads.
 */
public class Player {

    /**
     * A mutable record of stats that the game reads and writes field by field.
     * Character.takeDamage lowers hp against defense, and revive restores it to maxHp.
     * Player(int[]) spreads an array into the long constructor by position, and toArray writes the
     * fields back in that order. A round trip therefore keeps every field but sets the unused
     * positions to 0.
     */
    public int level;
    public int exp;
    public int nextLevelExp;
    public int totalExp;
    public int strength;
    public int agility;
    public int vitality;
    public int hp;
    public int maxHp;
    public int attack;
    public int maxAttack;
    public int minAttack;
    public int defense;
    public int hitRate;
    public int maxHitRate;
    /**
     * How far a monster sees the hero, in px between their centres.
     */
    public int attackRange;
    public int gold;
    public int largePotions;
    public int mediumPotions;
    public int smallPotions;
    public int bow;
    public int helmet;
    public int armor;
    public int bracer;
    public int greaves;
    public int statPoints;
    public int potionType;

    /**
     * The unusedN parameters only hold their positions and are not stored.
     */
    public Player(int level, int exp, int nextLevelExp, int totalExp, int strength, int agility, int vitality,
            int hp, int maxHp, int unused9, int attack, int maxAttack, int minAttack, int defense, int hitRate,
            int maxHitRate, int unused16, int unused17, int attackRange, int gold, int largePotions,
            int mediumPotions, int smallPotions, int unused23, int unused24, int bow, int helmet, int armor,
            int bracer, int greaves, int unused30, int unused31, int statPoints, int potionType) {
        this.level = level;
        this.exp = exp;
        this.nextLevelExp = nextLevelExp;
        this.totalExp = totalExp;
        this.strength = strength;
        this.agility = agility;
        this.vitality = vitality;
        this.hp = hp;
        this.maxHp = maxHp;
        this.attack = attack;
        this.maxAttack = maxAttack;
        this.minAttack = minAttack;
        this.defense = defense;
        this.hitRate = hitRate;
        this.maxHitRate = maxHitRate;
        this.attackRange = attackRange;
        this.gold = gold;
        this.largePotions = largePotions;
        this.mediumPotions = mediumPotions;
        this.smallPotions = smallPotions;
        this.bow = bow;
        this.helmet = helmet;
        this.armor = armor;
        this.bracer = bracer;
        this.greaves = greaves;
        this.statPoints = statPoints;
        this.potionType = potionType;
    }

    /**
     * Needs at least 34 values, and a shorter array throws. For example, v[7] becomes hp and v[18]
     * becomes attackRange.
     */
    public Player(int[] v) {
        this(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10], v[11], v[12], v[13], v[14], v[15],
                v[16], v[17], v[18], v[19], v[20], v[21], v[22], v[23], v[24], v[25], v[26], v[27], v[28], v[29],
                v[30], v[31], v[32], v[33]);
    }

    public int[] toArray() {
        return new int[]{level, exp, nextLevelExp, totalExp, strength, agility, vitality, hp, maxHp, 0, attack,
                maxAttack, minAttack, defense, hitRate, maxHitRate, 0, 0, attackRange, gold, largePotions,
                mediumPotions, smallPotions, 0, 0, bow, helmet, armor, bracer, greaves, 0, 0, statPoints,
                potionType};
    }
}
