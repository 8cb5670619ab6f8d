package h2;

/**
 * Element type of BlueLightCutScheduleActivity's items list, which nothing fills or reads.
 */
public class ScheduleEntry {
}
