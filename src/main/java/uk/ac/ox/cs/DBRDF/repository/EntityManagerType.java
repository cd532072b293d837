/*
 * Selects which implementation EntityManager constructs.
 */
package uk.ac.ox.cs.DBRDF.repository;

public enum EntityManagerType {
	DIRECT,
	IN_MEMORY,
}
