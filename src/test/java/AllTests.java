import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.junit.runners.Suite.SuiteClasses;

/** All the tests share one phone, so they run in this order, the exit last. */
@RunWith(Suite.class)
@SuiteClasses({GameTest.class, PagesTest.class, OnlineTest.class, RulesTest.class, ExitTest.class})
public class AllTests {
}
