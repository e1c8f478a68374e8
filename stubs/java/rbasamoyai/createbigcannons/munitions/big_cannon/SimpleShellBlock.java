// Stands in for Create Big Cannons' plain shell block.
package rbasamoyai.createbigcannons.munitions.big_cannon;

public class SimpleShellBlock<E> extends FuzedProjectileBlock<FuzedBlockEntity, E> {
}
