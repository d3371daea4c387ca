package com.ellefen.jdbc.sforce.phoenix.api.core;

/**
 * This enumerated type represents the paging modes: no paging, a row offset,
 * numbered pages, or a next page token.
 */
public enum PagingMode
{
  /** Indicates that the result is not paged. */
  NONE,
  /** Indicates paging by row offset. */
  OFFSET,
  /** Indicates paging by page number. */
  PAGE,
  /** Indicates paging by a next page token. */
  TOKEN
}
