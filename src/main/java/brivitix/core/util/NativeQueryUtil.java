/*
 * Builds a native SQL query on the held EntityManager and sets it through Hibernate so that each
 * result row comes back as a map keyed by column alias.
 */
package brivitix.core.util;

import brivitix.core.domain.EntityManagerHolder;

import javax.persistence.Query;

import org.hibernate.SQLQuery;
import org.hibernate.transform.Transformers;

public class NativeQueryUtil {
    public static Query createQuery(String sql) {
        Query query = EntityManagerHolder.getEntityManager().createNativeQuery(sql);
        query.unwrap(SQLQuery.class).setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
        return query;
    }
}
