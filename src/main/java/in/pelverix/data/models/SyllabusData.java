/*
 * In-memory table of topic lists per subject, filled once by the static initializer when the class
 * loads and read through the public SYLLABUS map.
 */
package in.pelverix.data.models;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SyllabusData {
    /**
     * The keys are lowercase and HashMap lookups are case-sensitive, so "Physics" returns null;
     * callers must lowercase the subject before calling get. The map is public and mutable, so any
     * caller can add or replace entries, and iterating it follows hash order, not the order of the
     * put calls below.
     */
    public static final Map<String, List<String>> SYLLABUS = new HashMap<>();

    static {
        // Arrays.asList returns fixed-size lists: set works, but add or remove throws
        // UnsupportedOperationException. Each list keeps the order written here, so index 0 is the
        // first topic listed.
        SYLLABUS.put("physics", Arrays.asList(
            "Units and measurements", "Kinematics", "Laws of motion", "Work, energy and power",
            "Rotational motion", "Gravitation", "Properties of solids and liquids", "Thermodynamics",
            "Kinetic theory of gases", "Oscillations and waves", "Electrostatics", "Current electricity",
            "Magnetic effects of current and magnetism", "Electromagnetic induction and alternating currents",
            "Electromagnetic waves", "Optics", "Dual nature of matter and radiation", "Atoms and nuclei",
            "Electronic devices", "Experimental skills"
        ));
        // Sizes differ per subject: physics holds 20 topics, chemistry 19 and mathematics 14, so
        // code indexing by position must use each list's own size.
        SYLLABUS.put("chemistry", Arrays.asList(
            "Some basic concepts in chemistry", "Atomic structure", "Chemical bonding and molecular structure",
            "Chemical thermodynamics", "Solutions", "Equilibrium", "Redox reactions and electrochemistry",
            "Chemical kinetics", "Classification of elements and periodicity in properties", "p-block elements",
            "d- and f-block elements", "Coordination compounds", "Purification and characterisation of organic compounds",
            "Some basic principles of organic chemistry", "Hydrocarbons", "Organic compounds containing halogens",
            "Organic compounds containing oxygen", "Organic compounds containing nitrogen", "Principles related to practical chemistry"
        ));
        SYLLABUS.put("mathematics", Arrays.asList(
            "Sets, relations and functions", "Complex numbers and quadratic equations", "Matrices and determinants",
            "Permutations and combinations", "Binomial theorem and its simple applications", "Sequence and series",
            "Limit, continuity and differentiability", "Integral calculus", "Differential equations",
            "Coordinate geometry", "Three dimensional geometry", "Vector algebra", "Statistics and probability", "Trigonometry"
        ));
    }
}
