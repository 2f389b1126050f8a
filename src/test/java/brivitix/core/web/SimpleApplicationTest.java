/*
 * Boots a SimpleApplication with auto-configuration and a mock MVC layer, without a real server.
 * It checks that NativeQueryUtil returns each row as a map keyed by the column aliases. It also
 * checks that exceptions thrown from a BaseApiController subclass come back as a JSON body holding
 * code, message and null data.
 */
package brivitix.core.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import brivitix.boot.SimpleApplication;
import brivitix.core.assertion.AssertException;
import brivitix.core.util.NativeQueryUtil;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Import;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

@SpringBootTest(classes = SimpleApplicationTest.Application.class)
@AutoConfigureMockMvc
class SimpleApplicationTest {
    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private MockMvc mockMvc;

    @Test
    void nativeQueryGivesRowsKeyedByAlias() {
        jdbcTemplate.execute("create table book (id int primary key, title varchar(50))");
        jdbcTemplate.update("insert into book values (?, ?)", 1, "Dune");

        // The aliases become the map keys, so the expected row is {BOOK_ID=1, BOOK_TITLE=Dune}.
        // Map equality compares values with equals, so the id must come back as Integer 1; a Long
        // 1 would not match.
        List<?> rows = NativeQueryUtil.createQuery("select id as BOOK_ID, title as BOOK_TITLE from book")
                .getResultList();
        assertEquals(List.of(Map.of("BOOK_ID", 1, "BOOK_TITLE", "Dune")), rows);
    }

    @Test
    void exceptionsBecomeResponseData() throws Exception {
        // Four failures and the body each must produce. A ServiceException keeps its own code and
        // message. An AssertException gives 400. A RuntimeException wrapping a ServiceException is
        // answered with the inner code and message, here 1002 and "inner". Any other exception
        // gives 500 with its own message.
        expect("service", "{\"code\":1001,\"message\":\"no such order\",\"data\":null}");
        expect("assert", "{\"code\":400,\"message\":\"name is required\",\"data\":null}");
        expect("wrapped", "{\"code\":1002,\"message\":\"inner\",\"data\":null}");
        expect("other", "{\"code\":500,\"message\":\"boom\",\"data\":null}");
    }

    private void expect(String kind, String json) throws Exception {
        // content().json with strict set to true demands exactly these fields, so an extra field
        // in the response body fails the test.
        mockMvc.perform(get("/fail/" + kind)).andExpect(content().json(json, true));
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @Import(FailingController.class)
    static class Application extends SimpleApplication {
        @Override
        public void run(String... args) {
        }
    }

    @RestController
    static class FailingController extends BaseApiController {
        @GetMapping("/fail/{kind}")
        public String fail(@PathVariable String kind) {
            // Every branch throws, so no request here returns normally; any kind not listed falls
            // to the default and gives the 500 case.
            switch (kind) {
                case "service":
                    throw new ServiceException(1001, "no such order");
                case "assert":
                    throw new AssertException("name is required");
                case "wrapped":
                    throw new RuntimeException(new ServiceException(1002, "inner"));
                default:
                    throw new IllegalStateException("boom");
            }
        }
    }
}
