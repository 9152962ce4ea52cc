/*
 * Creates a new BookDb around the given adapter on each call.
 */
package edu.solnorex.constellation.models;

import edu.solnorex.constellation.infrastructure.sqlite.SqliteAdapter;

public class BookDbFactory
{
    public BookDb get(SqliteAdapter adapter)
    {
        return new BookDb(adapter);
    }
}
