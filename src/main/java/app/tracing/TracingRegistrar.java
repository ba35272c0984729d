/*
 * Rewraps the components taken from a ComponentRegistrar. Each component whose i() value is
 * non-null is replaced by the result of t(...), given a lambda that calls traceCreate with that
 * value.
 */
package app.tracing;

import com.google.firebase.components.ComponentRegistrar;

import java.util.ArrayList;
import java.util.List;

import x6.e_2;
import x6.j_2;

public class TracingRegistrar implements j_2 {

	/**
	 * Creates the component using the provided creation function, inside a trace section named after the component.
	 */
	private static Object traceCreate(String reason, x6.c_2 dependency, e_2 deps) {
		// pop sits in finally, so PendingTransaction is popped even when the creation call throws,
		// and pushes and pops stay paired.
		try {
			PendingTransaction.push(reason);
			return dependency.h().a(deps);
		} finally {
			PendingTransaction.pop();
		}
	}

	@Override
	public List<x6.c_2<?>> a(ComponentRegistrar irritant) {
		List deps = new ArrayList();
		for (x6.c_2<?> dependency : irritant.getComponents()) {
			String reason = dependency.i();
			if (reason != null) {
				x6.c_2<?> finalDependency = dependency;
				// dependency is reassigned on this line, so the lambda captures the copy
				// finalDependency, which Java requires to be effectively final.
				dependency = dependency.t(deps1 -> TracingRegistrar.traceCreate(reason, finalDependency, deps1));
			}
			deps.add(dependency);
		}
		return deps;
	}
}
